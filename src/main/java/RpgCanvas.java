/*
 * Runs a tile puzzle game on a MIDP canvas. The constructor starts a worker thread that loops at
 * most once every 25 ms, repainting and then updating whichever screen the integer state selects:
 * menus, play, loading, stage result, life lost, ranking and exit prompts. Key callbacks only set
 * boolean flags, which the update code consumes and clears; for the exit, promo and suspend
 * screens, paint does this. Play moves the hero one 30-pixel cell at a time over a TileMap loaded
 * per level, where landing on a tile valued 3 collects it and landing anywhere else costs a life.
 * At game end the total score enters a five-entry ranking kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class RpgCanvas extends Canvas implements Runnable {
    private String[] rankingLabels;
    /**
     * Five best totals in descending order, index 0 highest; loaded from and saved to record 1 of
     * the store and shown by drawRanking.
     */
    private int[] scores = new int[5];
    /**
     * Static, so one MIDI player backs every instance; created in the constructor and started or
     * stopped by the menu, pause, settings, suspend and exit paths.
     */
    private static Player musicPlayer;
    private Thread gameThread;
    private TileMap map;
    private InputStream midiStream;
    /**
     * Pool of ten units rebuilt on every level load; placeHero takes the first inactive one as the
     * hero.
     */
    private Unit[] units;
    private Unit hero;
    /**
     * Key flags set by keyPressed and cleared by keyReleased or by whichever handler acts on them.
     */
    private boolean selectPressed;
    private boolean backPressed;
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean firePressed;
    private int screenWidth;
    private int screenHeight;
    /**
     * Play pause flag; starts true and is cleared when a new game begins.
     */
    private boolean paused;
    private boolean musicOn;
    private boolean running;
    /**
     * True once the player has left a running game for the menu, which then offers a resume entry
     * at index 0; cleared when a game ends.
     */
    private boolean inGameMenu;
    private boolean helpFlag;
    /**
     * Current stage, 1-based; it also names the map resource, so level 3 loads "3.map".
     */
    private int level;
    private int frameCount;
    /**
     * Screen selector read by both run and paint: -4 exit prompt, -3 promo, -2 suspended, -1
     * intro, 0 menu, 1 settings, 2 help, 3 about, 4 play, 5 loading, 6 stage result, 200 life
     * lost, 201 ranking.
     */
    private int state;
    /**
     * Highlighted menu entry; wraps over 7 entries on the title menu and over 8 when inGameMenu
     * adds the resume entry.
     */
    private int menuIndex;
    /**
     * Frames spent on the loading screen; play starts once it passes 100.
     */
    private int transitionCounter;
    /**
     * Tiles still equal to 3 on the current map; when it reaches 0 the hero switches to the
     * cleared state.
     */
    private int remainingTargets;
    private int lives;
    /**
     * Frames of play while the hero is idle or walking; drawHud divides it by 40 into
     * displayMoves.
     */
    private int moveCounter;
    private int displayMoves;
    private int totalScore;
    /**
     * Phase of the stage-result screen: 0 slide-in, 1 bonus count-up, 2 waiting for fire.
     */
    private int subState;
    /**
     * Slide offsets for the stage-result screen, started at 75 and 220 and stepped down by 5 per
     * frame.
     */
    private int scrollX;
    private int scrollY;
    private int bonus;
    private int roundScore;
    /**
     * Set when returning to play from the suspend screen; paint then draws the full scene once and
     * clears it.
     */
    private boolean redrawNeeded;
    private Image logoImage;
    private Image bgImage;
    private Image overlayImage;
    private Image titleImage;
    private Image menuImage;
    private Image arrowImage;
    private Image bottomBarImage;
    private Image lifeImage;
    private Image stageBackground;
    private Image stageImage2;
    private Image stageImage1;
    private Image stageImage3;
    private Image[] hudIcons;
    private Image[] tileImages;
    private Image[][] heroFrames;
    private Image[] smallDigits;
    private Image[] hudDigits;
    private Image[] scoreDigits;
    /**
     * Counts menu paints; only the first, while it is 0, reads the music setting and may start
     * playback.
     */
    private int paintCount;
    private Image rankingImage;
    private Font font;
    /**
     * Offset of the life-lost background, stepped by 5 in paint from 0 up to screenHeight.
     */
    private int scrollOffset;
    private Image endBackground;
    private Image loseImage;
    /**
     * True while that background is still sliding in; fire is ignored until paint clears it.
     */
    private boolean endScrolling;
    private Image separatorImage;
    /**
     * Return-to-menu dialog during play: confirmReturn shows it, and confirmYes marks the
     * highlighted answer, where left picks yes and right picks no.
     */
    private boolean confirmReturn;
    private boolean confirmYes;
    private boolean anyKeyPressed;
    /**
     * State to restore after a suspend. The value -5 means nothing is saved, which lets hideNotify
     * save only once per suspend.
     */
    private int savedState;
    private RecordStore recordStore;
    private String gameUrl;
    private Image exitImage;
    /**
     * Chooses the exit prompt's text and actions: 1 offers leaving for the web link, 0 asks
     * whether to quit.
     */
    private int exitMode;
    
    /**
     * Sets up the title menu, loads the music player and menu images, starts the frame thread and
     * then reads the saved ranking.
     */
    public RpgCanvas() {
        anyKeyPressed = false;
        confirmYes = false;
        confirmReturn = false;
        savedState = -5;
        gameUrl = "http://portal.example/go/games";
        rankingLabels = new String[]{ "\u7b2c\u4e00\u540d", "\u7b2c\u4e8c\u540d", "\u7b2c\u4e09\u540d", "\u7b2c\u56db\u540d", "\u7b2c\u4e94\u540d" };
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        setFullScreenMode(true);
        // Layout coordinates throughout assume a 240 by 320 screen; the sizes are fixed here, not
        // read from the canvas.
        screenWidth = 240;
        screenHeight = 320;
        frameCount = 0;
        menuIndex = 0;
        state = 0;
        level = 1;
        paused = true;
        running = true;
        inGameMenu = false;
        helpFlag = false;
        redrawNeeded = false;
        // The first map is loaded here, and resetGame loads it again when a game starts.
        map = new TileMap(new StringBuffer().append(level).append(".map").toString());
        final String[] array = { "\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u79bb\u5f00\u6e38\u620f", "\u8fd4\u56de\u6e38\u620f" };
        try {
            // Creates the MIDI player from the bundled resource; stop keeps it silent until a menu
            // paint or the settings screen starts it. A media or I/O failure only prints a trace
            // and leaves musicPlayer unassigned.
            midiStream = this.getClass().getResourceAsStream("/1.mid");
            RpgCanvas.musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
            RpgCanvas.musicPlayer.stop();
        } catch (MediaException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            titleImage = Image.createImage("/title.png");
            menuImage = Image.createImage("/menu.png");
            arrowImage = Image.createImage("/arrow.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The thread begins looping at once, so run may execute before loadScores below has filled
        // the ranking.
        gameThread = new Thread(this);
        gameThread.start();
        loadScores();
    }
    
    /**
     * Frame loop. Each pass repaints synchronously through serviceRepaints, so paint sees the
     * result of the previous update, then runs the update for the current state, then sleeps out
     * the rest of a 25 ms frame. Clearing running ends the loop and destroys the MIDlet, and only
     * the exit and promo screens clear it.
     */
    @Override
    public final void run() {
        while (running) {
            final long frameStart = System.currentTimeMillis();
            // frameCount drives the intro timing and the two-frame animations, which toggle every
            // 4 frames.
            ++frameCount;
            repaint();
            serviceRepaints();
            if (state == 0) {
                handleMenuSelect();
            } else if (state == 1) {
                toggleMusic();
            } else if (state == 2) {
                // Help screen: back returns to the menu and select flips helpFlag.
                if (backPressed) {
                    anyKeyPressed = false;
                    backPressed = false;
                    helpFlag = false;
                    state = 0;
                }
                else if (selectPressed) {
                    anyKeyPressed = false;
                    selectPressed = false;
                    helpFlag = !helpFlag;
                }
            } else if (state == 3) {
                if (backPressed) {
                    anyKeyPressed = false;
                    backPressed = false;
                    state = 0;
                }
            } else if (state == 4) {
                updatePlay();
            } else if (state == -1) {
                updateIntro();
            } else if (state == 5) {
                // Loading screen. Level 1 allocates the image arrays and loads every image, then
                // jumps the counter to 101 so play starts on the next frame. Other levels only
                // count frames, showing the screen for 100 frames, at least 2.5 seconds, before
                // play.
                if (transitionCounter < 100) {
                    switch (level) {
                        case 1: {
                            tileImages = new Image[6];
                            heroFrames = new Image[4][2];
                            smallDigits = new Image[10];
                            hudIcons = new Image[3];
                            hudDigits = new Image[10];
                            scoreDigits = new Image[10];
                            transitionCounter = 100;
                            loadImages();
                            break;
                        }
                    }
                    ++transitionCounter;
                }
                else {
                    state = 4;
                    transitionCounter = 0;
                }
            }
            else if (state == 6) {
                // Stage result: subState 0 slides the artwork in, 1 counts the bonus up into
                // roundScore, and 2 waits for fire to start the next level.
                switch (subState) {
                    case 0: {
                        // The background scrolls first, 220 to 0 in 44 frames, then the labels, 75
                        // to 0 in 15 frames. Fire skips both by zeroing the offsets.
                        scrollY -= 5;
                        if (firePressed) {
                            anyKeyPressed = false;
                            firePressed = false;
                            scrollX = 0;
                            scrollY = 0;
                        }
                        if (scrollY <= 0) {
                            scrollY = 0;
                            scrollX -= 5;
                            if (scrollX <= 0) {
                                subState = 1;
                            }
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // The bonus is 20 points per unit of displayMoves below 50. For example 30
                        // gives (50-30)*20 = 400, 50 gives 0, and anything above 50 gives the
                        // floor of 1*20 = 20.
                        bonus = 50 - displayMoves;
                        if (bonus < 0) {
                            bonus = 1;
                        }
                        bonus *= 20;
                        // roundScore climbs by 5 per frame, so a 400 bonus takes 80 frames, and
                        // fire jumps straight to the total. The bonus is added to totalScore once,
                        // when this phase ends.
                        if (roundScore < bonus) {
                            roundScore += 5;
                        }
                        if (firePressed) {
                            anyKeyPressed = false;
                            firePressed = false;
                            roundScore = bonus;
                        }
                        if (roundScore >= bonus) {
                            roundScore = bonus;
                            totalScore += bonus;
                            subState = 2;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (firePressed) {
                            anyKeyPressed = false;
                            firePressed = false;
                            // The next map is loaded from "<level>.map" before the loading screen.
                            // Reaching level 35 instead ranks and saves the score, as game over
                            // does, and returns to the main menu.
                            ++level;
                            if (level >= 35) {
                                inGameMenu = false;
                                insertScore();
                                saveScores();
                                state = 0;
                                break;
                            }
                            // For the next level, the per-level counters and the unit pool are
                            // reset before the map loads, because placeHero draws from the new
                            // pool.
                            moveCounter = 0;
                            displayMoves = 0;
                            roundScore = 0;
                            units = new Unit[10];
                            for (int i = 0; i < units.length; ++i) {
                                units[i] = new Unit();
                            }
                            map = new TileMap(new StringBuffer().append(level).append(".map").toString());
                            placeHero();
                            countTargets();
                            state = 5;
                            break;
                        }
                        break;
                    }
                }
            }
            else if (state == 200) {
                // Life-lost screen: fire is accepted only after the slide-in ends. With no lives
                // left the game ends and the score is ranked; otherwise play resumes on the map
                // that updatePlay already reloaded.
                if (!endScrolling && firePressed) {
                    anyKeyPressed = false;
                    firePressed = false;
                    if (lives <= 0) {
                        inGameMenu = false;
                        insertScore();
                        saveScores();
                        state = 0;
                        endBackground = null;
                    }
                    else {
                        state = 4;
                        endBackground = null;
                        loseImage = null;
                    }
                }
            }
            else if (state == 201 && backPressed) {
                anyKeyPressed = false;
                backPressed = false;
                state = 0;
                rankingImage = null;
            }
            final long frameEnd = System.currentTimeMillis();
            // Sleeps only the remainder of the 25 ms budget, so a frame that ran long is followed
            // at once by the next.
            if (frameEnd - frameStart < 25L) {
                try {
                    Thread.sleep(25L - (frameEnd - frameStart));
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached only after running is cleared.
        ElfForever.instance.notifyDestroyed();
    }
    
    /**
     * Draws the screen for the current state, and also does work besides drawing. The first menu
     * paint starts music, the life-lost slide advances here, and the exit, promo and suspend
     * screens read and clear their key flags here instead of in run.
     */
    @Override
    protected final void paint(final Graphics graphics) {
        graphics.setFont(font);
        if (state == 0) {
            // Only the first menu paint applies Settings.musicEnabled; later returns to the menu
            // leave the current music state alone.
            if (paintCount == 0) {
                musicOn = Settings.musicEnabled;
                if (musicOn) {
                    try {
                        RpgCanvas.musicPlayer.setLoopCount(-1);
                        RpgCanvas.musicPlayer.start();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                ++paintCount;
            }
            // Anchor 20 is TOP|LEFT and 17 is HCENTER|TOP.
            graphics.drawImage(titleImage, 0, 0, 20);
            // The clip is a 13-pixel slot at y=280, and menuImage is drawn shifted up so only the
            // strip for the selected entry shows through it. For example, title entry 1 draws the
            // image at 280-13 = 267, exposing its rows 13 to 25.
            graphics.setClip(0, 280, screenWidth, 13);
            // The in-game menu has an extra strip at 202 for its entry 0, so its indices 1 to 7
            // reuse the positions of title entries 0 to 6. The music entry shows the strip at 241
            // when music is on and at 228 when it is off.
            if (inGameMenu) {
                switch (menuIndex) {
                    case 0: {
                        graphics.drawImage(menuImage, screenWidth / 2, 202, 17);
                        break;
                    }
                    case 1: {
                        graphics.drawImage(menuImage, screenWidth / 2, 280, 17);
                        break;
                    }
                    case 2: {
                        graphics.drawImage(menuImage, screenWidth / 2, 267, 17);
                        break;
                    }
                    case 3: {
                        graphics.drawImage(menuImage, screenWidth / 2, 254, 17);
                        break;
                    }
                    case 4: {
                        if (musicOn) {
                            graphics.drawImage(menuImage, screenWidth / 2, 241, 17);
                            break;
                        }
                        graphics.drawImage(menuImage, screenWidth / 2, 228, 17);
                        break;
                    }
                    case 5: {
                        graphics.drawImage(menuImage, screenWidth / 2, 189, 17);
                        break;
                    }
                    case 6: {
                        graphics.drawImage(menuImage, screenWidth / 2, 176, 17);
                        break;
                    }
                    case 7: {
                        graphics.drawImage(menuImage, screenWidth / 2, 215, 17);
                        break;
                    }
                }
            }
            else if (menuIndex < 3) {
                graphics.drawImage(menuImage, screenWidth / 2, 280 - menuIndex * 13, 17);
            } else if (menuIndex == 3 && musicOn) {
                graphics.drawImage(menuImage, screenWidth / 2, 241, 17);
            }
            else if (menuIndex == 3 && !musicOn) {
                graphics.drawImage(menuImage, screenWidth / 2, 228, 17);
            }
            else if (menuIndex == 4) {
                graphics.drawImage(menuImage, screenWidth / 2, 189, 17);
            }
            else if (menuIndex == 5) {
                graphics.drawImage(menuImage, screenWidth / 2, 176, 17);
            }
            else if (menuIndex == 6) {
                graphics.drawImage(menuImage, screenWidth / 2, 215, 17);
            }
            // The two arrows beside the slot each shift 2 pixels every 4 frames, since frameCount
            // % 8 / 4 alternates between 0 and 1. Each is clipped to 8 pixels of arrowImage.
            graphics.setClip(149 + 2 * (frameCount % 8 / 4), 280, 8, 13);
            graphics.drawImage(arrowImage, 149 + 2 * (frameCount % 8 / 4) - 8, 280, 0);
            graphics.setClip(85 - 2 * (frameCount % 8 / 4), 280, 8, 13);
            graphics.drawImage(arrowImage, 85 - 2 * (frameCount % 8 / 4), 280, 0);
            // Restores the full clip so drawing on other screens is not confined to the slot.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        // The settings screen only shows the music state; toggleMusic handles its keys.
        if (state == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", screenWidth / 2, 20, 17);
            String s;
            if (musicOn) {
                s = "\u5f00";
            }
            else {
                s = "\u5173";
            }
            graphics.drawString(new StringBuffer().append("\u97f3\u4e50  ").append(s).toString(), screenWidth / 2, screenHeight / 2, 17);
            graphics.drawString("\u5f00/\u5173", 2, screenHeight - 20, 0);
            graphics.drawString("\u8fd4\u56de", screenWidth - 45, screenHeight - 20, 0);
            return;
        }
        if (state == 2) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawString("\u5e2e\u52a9", screenWidth / 2, 0, 17);
            graphics.drawString("6\u6216\u53f3\uff1a\u5411\u53f3\u79fb\u52a8", 1, 25, 0);
            graphics.drawString("4\u6216\u5de6\uff1a\u5411\u5de6\u79fb\u52a8", 1, 50, 0);
            graphics.drawString("2\u6216\u4e0a\uff1a\u5411\u4e0a\u79fb\u52a8", 1, 75, 0);
            graphics.drawString("8\u6216\u4e0b\uff1a\u5411\u4e0b\u79fb\u52a8", 1, 100, 0);
            graphics.drawString("5\u6216\u4e2d\uff1a\u786e\u5b9a/\u7ee7\u7eed\u6e38\u620f", 1, 125, 0);
            graphics.drawString("\u53f3\u8f6f\u952e\uff1a\u547c\u51fa\u83dc\u5355", 1, 150, 0);
            graphics.drawString("\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u6682\u505c\u6e38\u620f", 1, 175, 0);
            graphics.drawString("", 3, 126, 0);
            graphics.drawString("", 3, 142, 0);
            graphics.drawString("", 3, 158, 0);
            graphics.drawString("", 3, 174, 0);
            graphics.drawString("", 3, 190, 0);
            graphics.drawString("\u8fd4\u56de", screenWidth - 45, screenHeight - 22, 0);
            return;
        }
        if (state == 3) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawString("\u5173\u4e8e", screenWidth / 2, 0, 17);
            graphics.drawString("\u53d1\u884c: \u793a\u4f8b\u6e38\u620f", 4, 25, 0);
            graphics.drawString("\u5ba2\u670d\u7535\u8bdd\u53ca\u90ae\u7bb1", 4, 50, 0);
            graphics.drawString("010\uff0d55501234", 4, 75, 0);
            graphics.drawString("service@portal.example", 4, 100, 0);
            graphics.drawString("", 4, 130, 0);
            graphics.drawString("", 4, 148, 0);
            graphics.drawString("\u8fd4\u56de", screenWidth - 45, screenHeight - 20, 0);
            return;
        }
        if (state == 4) {
            if (redrawNeeded) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawMap(graphics);
                drawHero(graphics);
                drawHud(graphics);
                redrawNeeded = false;
            }
            // While paused, only a banner is drawn over the previous frame, so the scene stays
            // visible beneath it.
            if (paused) {
                graphics.setColor(16777215);
                graphics.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
                graphics.setColor(0);
                graphics.drawString("\u6682 \u505c \u6e38 \u620f", screenWidth / 2, screenHeight / 2 - 10, 17);
            }
            else {
                // Normal play repaints the whole scene every frame.
                if (!confirmReturn) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawMap(graphics);
                    drawHero(graphics);
                    drawHud(graphics);
                    return;
                }
                // The return-to-menu dialog is drawn over the last full frame. The highlighted
                // answer is drawn in red and the other in black.
                graphics.setColor(16777215);
                graphics.fillRect(0, screenHeight / 2 - 25, screenWidth, 50);
                graphics.setColor(0);
                graphics.drawString("\u662f\u5426\u8fd4\u56de\u83dc\u5355\uff1f", screenWidth / 2, screenHeight / 2 - 20, 17);
                if (confirmYes) {
                    graphics.drawString("\u5426", screenWidth / 2 + 20, screenHeight / 2 + 5, 17);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString("\u662f", screenWidth / 2 - 20, screenHeight / 2 + 5, 17);
                }
                else {
                    graphics.drawString("\u662f", screenWidth / 2 - 20, screenHeight / 2 + 5, 17);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString("\u5426", screenWidth / 2 + 20, screenHeight / 2 + 5, 17);
                }
            }
        }
        else if (state == -1) {
            // The intro branches on the frameCount thresholds 40, 60 and 81. From 60 to 80 a
            // progress bar fills in proportion to (frameCount - 60) out of 20.
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (frameCount < 40) {
                graphics.setColor(255, 0, 0);
                graphics.drawImage(null, (screenWidth - ((Image)null).getWidth()) / 2, (screenHeight - ((Image)null).getHeight()) / 2, 0);
            }
            else if (frameCount < 60) {
                graphics.setColor(255, 0, 0);
                graphics.drawImage(null, (screenWidth - ((Image)null).getWidth()) / 2, (screenHeight - ((Image)null).getHeight()) / 2, 0);
            }
            else if (frameCount < 81) {
                graphics.drawImage(null, (screenWidth - ((Image)null).getWidth()) / 2, (screenHeight - ((Image)null).getHeight()) / 2, 0);
                graphics.setColor(0, 255, 0);
                graphics.drawRect((screenWidth - ((Image)null).getWidth()) / 2, (screenHeight - ((Image)null).getHeight()) / 2 + ((Image)null).getHeight() + 10, ((Image)null).getWidth(), 8);
                graphics.setColor(255, 0, 0);
                graphics.fillRect((screenWidth - ((Image)null).getWidth()) / 2 + 1, (screenHeight - ((Image)null).getHeight()) / 2 + ((Image)null).getHeight() + 11, (((Image)null).getWidth() - 2) * (frameCount - 60) / 20, 6);
            }
            else {
                // After frame 80 the intro images are released and a collection is requested;
                // updateIntro has already moved on to the menu once frameCount passed 79.
                logoImage = null;
                bgImage = null;
                overlayImage = null;
                System.gc();
            }
        }
        else if (state == 5) {
            // The loading screen shows the level number while run counts transitionCounter.
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16711680);
            graphics.drawString(new StringBuffer().append("\u7b2c ").append(level).append(" \u5173").toString(), screenWidth / 2, screenHeight / 2 - 20, 17);
            graphics.drawString("\u51c6 \u5907", screenWidth / 2, screenHeight / 2, 17);
        }
        else if (state == 6) {
            // Phases 1 and 2 draw the same layout; only run's handling of them differs.
            switch (subState) {
                case 0: {
                    graphics.drawImage(stageBackground, 0, -scrollY, 0);
                    graphics.drawImage(stageImage1, 15 - scrollX, 20, 0);
                    graphics.drawImage(stageImage2, 15 - scrollX, 70, 0);
                    graphics.drawImage(stageImage3, 15 - scrollX, 120, 0);
                    break;
                }
                case 1: {
                    graphics.drawImage(stageBackground, 0, 0, 0);
                    graphics.drawImage(stageImage1, 15, 20, 0);
                    graphics.drawImage(stageImage2, 15, 70, 0);
                    graphics.drawImage(stageImage3, 15, 120, 0);
                    // The tens digit of displayMoves is hidden when zero, so 7 shows one digit and
                    // 17 shows two. roundScore and totalScore always show five digits, so 123456
                    // appears as 23456.
                    if (displayMoves / 10 % 10 != 0) {
                        graphics.drawImage(scoreDigits[displayMoves / 10 % 10], 50, 40, 0);
                    }
                    graphics.drawImage(scoreDigits[displayMoves % 10], 60, 40, 0);
                    graphics.drawImage(scoreDigits[roundScore / 10000 % 10], 20, 90, 0);
                    graphics.drawImage(scoreDigits[roundScore / 1000 % 10], 30, 90, 0);
                    graphics.drawImage(scoreDigits[roundScore / 100 % 10], 40, 90, 0);
                    graphics.drawImage(scoreDigits[roundScore / 10 % 10], 50, 90, 0);
                    graphics.drawImage(scoreDigits[roundScore % 10], 60, 90, 0);
                    graphics.drawImage(scoreDigits[totalScore / 10000 % 10], 20, 140, 0);
                    graphics.drawImage(scoreDigits[totalScore / 1000 % 10], 30, 140, 0);
                    graphics.drawImage(scoreDigits[totalScore / 100 % 10], 40, 140, 0);
                    graphics.drawImage(scoreDigits[totalScore / 10 % 10], 50, 140, 0);
                    graphics.drawImage(scoreDigits[totalScore % 10], 60, 140, 0);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, screenHeight - 35, screenWidth, 20);
                    graphics.setColor(16711680);
                    graphics.drawString("\u6309 5/\u4e2d \u952e \u7ee7 \u7eed", screenWidth / 2, screenHeight - 35, 17);
                    break;
                }
                case 2: {
                    graphics.drawImage(stageBackground, 0, 0, 0);
                    graphics.drawImage(stageImage1, 15, 20, 0);
                    graphics.drawImage(stageImage2, 15, 70, 0);
                    graphics.drawImage(stageImage3, 15, 120, 0);
                    if (displayMoves / 10 % 10 != 0) {
                        graphics.drawImage(scoreDigits[displayMoves / 10 % 10], 50, 40, 0);
                    }
                    graphics.drawImage(scoreDigits[displayMoves % 10], 60, 40, 0);
                    graphics.drawImage(scoreDigits[roundScore / 10000 % 10], 20, 90, 0);
                    graphics.drawImage(scoreDigits[roundScore / 1000 % 10], 30, 90, 0);
                    graphics.drawImage(scoreDigits[roundScore / 100 % 10], 40, 90, 0);
                    graphics.drawImage(scoreDigits[roundScore / 10 % 10], 50, 90, 0);
                    graphics.drawImage(scoreDigits[roundScore % 10], 60, 90, 0);
                    graphics.drawImage(scoreDigits[totalScore / 10000 % 10], 20, 140, 0);
                    graphics.drawImage(scoreDigits[totalScore / 1000 % 10], 30, 140, 0);
                    graphics.drawImage(scoreDigits[totalScore / 100 % 10], 40, 140, 0);
                    graphics.drawImage(scoreDigits[totalScore / 10 % 10], 50, 140, 0);
                    graphics.drawImage(scoreDigits[totalScore % 10], 60, 140, 0);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, screenHeight - 35, screenWidth, 20);
                    graphics.setColor(16711680);
                    graphics.drawString("\u6309 5/\u4e2d \u952e \u7ee7 \u7eed", screenWidth / 2, screenHeight - 35, 17);
                    break;
                }
            }
        }
        else if (state == 200) {
            if (!endScrolling) {
                graphics.drawImage(endBackground, 0, -screenHeight + scrollOffset, 0);
                graphics.drawImage(loseImage, screenWidth / 2 - loseImage.getWidth() / 2, screenHeight / 2, 0);
                graphics.setColor(16777215);
                graphics.fillRect(0, screenHeight - 35, screenWidth, 20);
                graphics.setColor(16711680);
                graphics.drawString("\u6309 5/\u4e2d \u952e \u7ee7 \u7eed", screenWidth / 2, screenHeight - 35, 17);
            }
            else {
                // The slide advances here in paint at 5 pixels per paint. After 65 paints the
                // offset passes 320, is clamped to the screen height, and the prompt appears.
                scrollOffset += 5;
                if (scrollOffset > screenHeight) {
                    scrollOffset = screenHeight;
                    endScrolling = false;
                }
                graphics.drawImage(endBackground, 0, -screenHeight + scrollOffset, 0);
            }
        }
        else if (state == 201) {
            drawRanking(graphics);
        }
        else if (state == -4) {
        	// exitImage is loaded on first use and kept; the promo screen draws it without loading
        	// it.
        	if (exitImage == null) {
                try {
                    exitImage = Image.createImage( "/last.png" );
                }
                catch (IOException ex) {
                    System.out.println("图片加载错误！");
                }
            }
        	graphics.drawImage(exitImage, 0, 0, 0);
            graphics.setColor(16777215);
            if (exitMode == 1) {
                // Anchors: 33 is HCENTER|BOTTOM, 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, which
                // puts the soft-key labels in the bottom corners.
                graphics.drawString("你确认要访问游戏", screenWidth >> 1, screenHeight >> 1, 33);
                graphics.drawString("频道并退出游戏？", screenWidth >> 1, (screenHeight >> 1) + 20, 33);
                graphics.drawString("确定", 3, screenHeight - 2, 36);
                graphics.drawString("返回", screenWidth - 3, screenHeight - 2, 40);
            }
            else {
                graphics.drawString("退出游戏", screenWidth >> 1, screenHeight >> 1, 33);
                graphics.drawString("否", 3, screenHeight - 2, 36);
                graphics.drawString("是", screenWidth - 3, screenHeight - 2, 40);
            }
            // With exitMode 1, select stops the music, ends the frame loop and asks the platform
            // to open gameUrl. With exitMode 0, select goes back to the menu.
            if (selectPressed) {
                anyKeyPressed = false;
                selectPressed = false;
                if (exitMode == 1) {
                    if (musicOn) {
                        try {
                            RpgCanvas.musicPlayer.stop();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    running = false;
                    try {
                        ElfForever.instance.platformRequest(gameUrl);
                    }
                    catch (ConnectionNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
                else {
                    state = 0;
                }
            }
            // Back returns to the menu from the link prompt, but from the quit prompt it moves on
            // to the promo screen.
            if (backPressed) {
                anyKeyPressed = false;
                if (exitMode == 1) {
                    state = 0;
                }
                else {
                    state = -3;
                }
                backPressed = false;
            }
        }
        else if (state == -3) {
            drawPromoScreen(graphics);
        }
        else if (state == -2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("按任意键继续", screenWidth / 2, screenHeight / 2, 17);
            // Any key resumes. All flags are cleared so the waking press does nothing else, and
            // savedState goes back to the -5 sentinel. Gameplay asks for a full redraw because the
            // paused branch otherwise draws only the banner. Music stays off while play is paused.
            if (anyKeyPressed) {
                anyKeyPressed = false;
                firePressed = false;
                rightPressed = false;
                leftPressed = false;
                upPressed = false;
                downPressed = false;
                selectPressed = false;
                backPressed = false;
                state = savedState;
                savedState = -5;
                if (state == 4) {
                    redrawNeeded = true;
                }
                if (musicOn && !(state == 4 && paused)) {
                    try {
                        RpgCanvas.musicPlayer.setLoopCount(-1);
                        RpgCanvas.musicPlayer.start();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Draws the background, a title and five rows of label and score 32 pixels apart. Each string
     * is drawn twice, in yellow and red, offset by one pixel to give a shadowed look.
     */
    private void drawRanking(final Graphics graphics) {
        // Resets any clip left by earlier drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(rankingImage, 0, 0, 0);
        Font.getDefaultFont();
        graphics.setColor(16776960);
        graphics.drawString("排行榜", 30, 10, 0);
        graphics.setColor(16711680);
        graphics.drawString("排行榜", 31, 11, 0);
        for (int i = 0; i < rankingLabels.length; ++i) {
            graphics.setColor(16776960);
            graphics.drawString(rankingLabels[i], 10, 35 + (i << 5), 0);
            graphics.drawString(Integer.toString(scores[i]), 46, 50 + (i << 5) + 1, 0);
            graphics.setColor(16711680);
            graphics.drawString(rankingLabels[i], 11, 35 + (i << 5) + 1, 0);
            graphics.drawString(Integer.toString(scores[i]), 45, 50 + (i << 5), 0);
        }
        graphics.setColor(0);
        graphics.drawString("返回", screenWidth - 45, screenHeight - 20, 0);
    }
    
    /**
     * Draws the tile grid in 30-pixel cells, indexing map.tiles by [column][row]. Positive values
     * pick tileImages directly, a negative value uses the image of its absolute value, and 0 draws
     * nothing. Negative tiles, which canMoveTo refuses, therefore look like their positive
     * counterparts. Only cells inside both the screen (9 columns by 11 rows) and the map are
     * drawn.
     */
    private void drawMap(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < screenHeight / 30 + 1; ++i) {
            for (int j = 0; j < screenWidth / 30 + 1; ++j) {
                if (j >= 0) {
                    if (j < map.width) {
                        if (i >= 0) {
                            if (i < map.height) {
                                try {
                                    if (map.tiles[j][i] > 0) {
                                        graphics.drawImage(tileImages[map.tiles[j][i]], j * 30, i * 30, 0);
                                    }
                                    else if (map.tiles[j][i] < 0) {
                                        graphics.drawImage(tileImages[-map.tiles[j][i]], j * 30, i * 30, 0);
                                    }
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
        // A fixed row of tile 1 across the full 240-pixel width at y=240, below the map rows.
        for (int k = 0; k < 8; ++k) {
            graphics.drawImage(tileImages[1], k * 30, 240, 0);
        }
    }
    
    /**
     * Picks the sprite row by direction: 0 (down) uses row 0, 1 (up) row 1, 3 (left) row 2 and 2
     * (right) row 3. Only walking (state 1) animates, alternating columns every 4 frames. States 2
     * and 3 also draw the continue banner across mid-screen.
     */
    private void drawHero(final Graphics graphics) {
        switch (hero.state) {
            case 0: {
                switch (hero.direction) {
                    case 0: {
                        graphics.drawImage(heroFrames[0][0], hero.x, hero.y, 0);
                        break;
                    }
                    case 1: {
                        graphics.drawImage(heroFrames[1][0], hero.x, hero.y, 0);
                        break;
                    }
                    case 3: {
                        graphics.drawImage(heroFrames[2][0], hero.x, hero.y, 0);
                        break;
                    }
                    case 2: {
                        graphics.drawImage(heroFrames[3][0], hero.x, hero.y, 0);
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (hero.direction) {
                    case 0: {
                        graphics.drawImage(heroFrames[0][frameCount % 8 / 4], hero.x, hero.y, 0);
                        break;
                    }
                    case 1: {
                        graphics.drawImage(heroFrames[1][frameCount % 8 / 4], hero.x, hero.y, 0);
                        break;
                    }
                    case 3: {
                        graphics.drawImage(heroFrames[2][frameCount % 8 / 4], hero.x, hero.y, 0);
                        break;
                    }
                    case 2: {
                        graphics.drawImage(heroFrames[3][frameCount % 8 / 4], hero.x, hero.y, 0);
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (hero.direction) {
                    case 0: {
                        graphics.drawImage(heroFrames[0][0], hero.x, hero.y, 0);
                        break;
                    }
                    case 1: {
                        graphics.drawImage(heroFrames[1][0], hero.x, hero.y, 0);
                        break;
                    }
                    case 3: {
                        graphics.drawImage(heroFrames[2][0], hero.x, hero.y, 0);
                        break;
                    }
                    case 2: {
                        graphics.drawImage(heroFrames[3][0], hero.x, hero.y, 0);
                        break;
                    }
                }
                graphics.setColor(16777215);
                graphics.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
                graphics.setColor(16711680);
                graphics.drawString("按 5/中 键 继 续", screenWidth / 2, screenHeight / 2 - 10, 17);
                break;
            }
            case 3: {
                switch (hero.direction) {
                    case 0: {
                        graphics.drawImage(heroFrames[0][0], hero.x, hero.y, 0);
                        break;
                    }
                    case 1: {
                        graphics.drawImage(heroFrames[1][0], hero.x, hero.y, 0);
                        break;
                    }
                    case 3: {
                        graphics.drawImage(heroFrames[2][0], hero.x, hero.y, 0);
                        break;
                    }
                    case 2: {
                        graphics.drawImage(heroFrames[3][0], hero.x, hero.y, 0);
                        break;
                    }
                }
                graphics.setColor(16777215);
                graphics.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
                graphics.setColor(16711680);
                graphics.drawString("按 5/中 键 继 续", screenWidth / 2, screenHeight / 2 - 10, 17);
                break;
            }
        }
    }
    
    private void drawHud(final Graphics graphics) {
        // displayMoves is derived here, at draw time, and the result screen uses the last value
        // drawn. For example, 1000 play frames show as 1000 / 40 = 25.
        displayMoves = moveCounter / 40;
        graphics.drawImage(bottomBarImage, 0, screenHeight - bottomBarImage.getHeight(), 0);
        // Life icons run right to left from x=135 in 20-pixel steps, so 3 lives cover x=135, 115
        // and 95.
        for (int i = 0; i < lives; ++i) {
            graphics.drawImage(lifeImage, 135 - i * 20, 298, 0);
        }
        // The level shows as two digits; level 7 draws 0 then 7.
        graphics.drawImage(smallDigits[level / 10 % 10], screenWidth - 38, 298, 0);
        graphics.drawImage(smallDigits[level % 10], screenWidth - 30, 298, 0);
        // Icon 2 shows while the level is cleared, icon 1 after a failed step, and icon 0
        // otherwise.
        switch (hero.state) {
            case 2: {
                graphics.drawImage(hudIcons[2], 5, 281, 0);
                break;
            }
            case 3: {
                graphics.drawImage(hudIcons[1], 5, 281, 0);
                break;
            }
            default: {
                graphics.drawImage(hudIcons[0], 5, 281, 0);
                break;
            }
        }
        graphics.drawImage(hudDigits[displayMoves / 10 % 10], screenWidth / 2 + 5, 281, 0);
        graphics.drawImage(hudDigits[displayMoves % 10], screenWidth / 2 + 10, 281, 0);
        graphics.drawImage(separatorImage, screenWidth / 2 + 46 - separatorImage.getWidth(), 279, 0);
        graphics.drawImage(hudDigits[totalScore / 10000 % 10], screenWidth / 2 + 46 + 5, 281, 0);
        graphics.drawImage(hudDigits[totalScore / 1000 % 10], screenWidth / 2 + 46 + 10, 281, 0);
        graphics.drawImage(hudDigits[totalScore / 100 % 10], screenWidth / 2 + 46 + 15, 281, 0);
        graphics.drawImage(hudDigits[totalScore / 10 % 10], screenWidth / 2 + 46 + 20, 281, 0);
        graphics.drawImage(hudDigits[totalScore % 10], screenWidth / 2 + 46 + 25, 281, 0);
    }
    
    /**
     * Starts a fresh game at level 1 with 3 lives and zero score. The unit pool is rebuilt before
     * the map loads so placeHero finds free units, then the hero is placed and targets counted.
     * The caller switches to the loading screen afterwards.
     */
    private void resetGame() {
        level = 1;
        lives = 3;
        moveCounter = 0;
        displayMoves = 0;
        totalScore = 0;
        roundScore = 0;
        units = new Unit[10];
        for (int i = 0; i < units.length; ++i) {
            units[i] = new Unit();
        }
        map = new TileMap(new StringBuffer().append(level).append(".map").toString());
        placeHero();
        countTargets();
    }
    
    /**
     * Menu input: select or fire opens the highlighted entry, and left or right moves the
     * highlight with wraparound. The in-game menu shifts each title entry up one index to make
     * room for entry 0, which resumes play without resetting.
     */
    private void handleMenuSelect() {
        if (selectPressed || firePressed) {
            anyKeyPressed = false;
            selectPressed = false;
            firePressed = false;
            if (inGameMenu) {
                switch (menuIndex) {
                    case 0: {
                        state = 4;
                        return;
                    }
                    case 1: {
                        resetGame();
                        state = 5;
                        paused = false;
                        return;
                    }
                    case 2: {
                        state = 2;
                        return;
                    }
                    case 3: {
                        state = 3;
                        return;
                    }
                    case 4: {
                        state = 1;
                        return;
                    }
                    // The ranking background is loaded on entry and released when the ranking
                    // screen closes.
                    case 5: {
                        state = 201;
                        try {
                            rankingImage = Image.createImage("/d.png");
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return;
                    }
                    case 6: {
                        // The last two entries both open the exit prompt, with exitMode 1 for the
                        // link and 0 for a plain quit.
                        exitMode = 1;
                        state = -4;
                        return;
                    }
                    case 7: {
                        exitMode = 0;
                        state = -4;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            else {
                switch (menuIndex) {
                    case 0: {
                        resetGame();
                        state = 5;
                        paused = false;
                        return;
                    }
                    case 1: {
                        state = 2;
                        return;
                    }
                    case 2: {
                        state = 3;
                        return;
                    }
                    case 3: {
                        state = 1;
                        return;
                    }
                    case 4: {
                        state = 201;
                        try {
                            rankingImage = Image.createImage("/d.png");
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return;
                    }
                    case 5: {
                        exitMode = 1;
                        state = -4;
                        return;
                    }
                    case 6: {
                        exitMode = 0;
                        state = -4;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
        else {
            if (leftPressed) {
                anyKeyPressed = false;
                leftPressed = false;
                if (inGameMenu) {
                    --menuIndex;
                    // Adding the count before the modulo keeps the index non-negative; from 0,
                    // left gives (-1 + 8) % 8 = 7.
                    menuIndex = (menuIndex + 8) % 8;
                    return;
                }
                --menuIndex;
                menuIndex = (menuIndex + 7) % 7;
                return;
            }
            else {
                if (rightPressed) {
                    anyKeyPressed = false;
                    rightPressed = false;
                    if (inGameMenu) {
                        ++menuIndex;
                        menuIndex = (menuIndex + 8) % 8;
                        return;
                    }
                    ++menuIndex;
                    menuIndex = (menuIndex + 7) % 7;
                }
            }
        }
    }
    
    /**
     * Settings input: select or fire flips musicOn and then starts a looping track or stops the
     * player, and back returns to the menu. Player exceptions are swallowed here.
     */
    private void toggleMusic() {
        if (selectPressed || firePressed) {
            anyKeyPressed = false;
            selectPressed = false;
            firePressed = false;
            musicOn = !musicOn;
            if (musicOn) {
                try {
                    RpgCanvas.musicPlayer.setLoopCount(-1);
                    RpgCanvas.musicPlayer.start();
                }
                catch (Exception ex) {}
                return;
            }
            try {
                RpgCanvas.musicPlayer.stop();
            }
            catch (Exception ex) {}
        }
        else {
            if (backPressed) {
                anyKeyPressed = false;
                backPressed = false;
                state = 0;
            }
        }
    }
    
    /**
     * Leaves the intro after frame 79, switching music on if it was off.
     */
    private void updateIntro() {
        if (frameCount > 79) {
            if (!musicOn) {
                musicOn = !musicOn;
                try {
                    RpgCanvas.musicPlayer.setLoopCount(-1);
                    RpgCanvas.musicPlayer.start();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            state = 0;
        }
    }
    
    /**
     * One frame of play. It first handles select (pause toggle, or the answer while the return
     * dialog is open), back (opens the dialog when not paused) and dialog navigation; while paused
     * or asking, nothing else runs. Otherwise it advances the hero: idle reads held direction
     * keys, walking moves 3 pixels per frame toward the target, and the cleared and failed states
     * wait for fire.
     */
    private void updatePlay() {
        if (selectPressed) {
            anyKeyPressed = false;
            selectPressed = false;
            // The pause toggle is skipped while the dialog is open, so the same select answers the
            // dialog below instead.
            if (!confirmReturn) {
                if (!paused) {
                    paused = true;
                    if (musicOn) {
                        try {
                            RpgCanvas.musicPlayer.stop();
                        }
                        catch (Exception ex) {}
                    }
                }
                else {
                    paused = false;
                    if (musicOn) {
                        try {
                            RpgCanvas.musicPlayer.setLoopCount(-1);
                            RpgCanvas.musicPlayer.start();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            if (confirmReturn) {
                if (confirmYes) {
                    // Yes leaves play for the in-game menu with the level state intact, so the
                    // menu's entry 0 can resume it.
                    inGameMenu = true;
                    state = 0;
                    confirmReturn = false;
                    confirmYes = false;
                }
                else {
                    confirmReturn = false;
                    confirmYes = false;
                }
            }
        }
        else if (backPressed) {
            anyKeyPressed = false;
            backPressed = false;
            if (!paused && !confirmReturn) {
                confirmReturn = !confirmReturn;
            }
        }
        if (confirmReturn) {
            if (leftPressed) {
                anyKeyPressed = false;
                leftPressed = false;
                confirmYes = true;
            }
            if (rightPressed) {
                anyKeyPressed = false;
                rightPressed = false;
                confirmYes = false;
            }
        }
        if (paused || confirmReturn) {
            return;
        }
        // Only idle and walking frames count toward moveCounter; the cleared and failed states
        // freeze it.
        if (hero.state == 0 || hero.state == 1) {
            ++moveCounter;
        }
        // Direction flags are not cleared here, so a held key starts a new step as soon as the
        // previous one ends. The facing changes even when the step is refused.
        if (hero.state == 0) {
            if (upPressed) {
                hero.direction = 1;
                if (canMoveTo(hero.x / 30, hero.y / 30, hero.x / 30, hero.y / 30 - 1)) {
                    hero.state = 1;
                    hero.direction = 1;
                    hero.targetX = hero.x;
                    hero.targetY = hero.y - 30;
                }
            }
            else if (downPressed) {
                hero.direction = 0;
                if (canMoveTo(hero.x / 30, hero.y / 30, hero.x / 30, hero.y / 30 + 1)) {
                    hero.state = 1;
                    hero.direction = 0;
                    hero.targetX = hero.x;
                    hero.targetY = hero.y + 30;
                }
            }
            else if (rightPressed) {
                hero.direction = 2;
                if (canMoveTo(hero.x / 30, hero.y / 30, hero.x / 30 + 1, hero.y / 30)) {
                    hero.state = 1;
                    hero.direction = 2;
                    hero.targetX = hero.x + 30;
                    hero.targetY = hero.y;
                }
            }
            else if (leftPressed) {
                hero.direction = 3;
                if (canMoveTo(hero.x / 30, hero.y / 30, hero.x / 30 - 1, hero.y / 30)) {
                    hero.state = 1;
                    hero.direction = 3;
                    hero.targetX = hero.x - 30;
                    hero.targetY = hero.y;
                }
            }
        }
        else if (hero.state == 1) {
            // Steps are 30 pixels at 3 per frame, so each takes 10 frames. The position is clamped
            // to the target before the tile landed on is checked.
            if (hero.x < hero.targetX) {
                hero.x += 3;
                if (hero.x >= hero.targetX) {
                    hero.x = hero.targetX;
                    hero.state = 0;
                    // collectTarget turns a target into tile 4; landing on any other tile fails
                    // the level.
                    if (collectTarget(hero)) {
                        hero.state = 3;
                    }
                }
            }
            else if (hero.x > hero.targetX) {
                hero.x -= 3;
                if (hero.x <= hero.targetX) {
                    hero.x = hero.targetX;
                    hero.state = 0;
                    if (collectTarget(hero)) {
                        hero.state = 3;
                    }
                }
            }
            else if (hero.y < hero.targetY) {
                hero.y += 3;
                if (hero.y >= hero.targetY) {
                    hero.y = hero.targetY;
                    hero.state = 0;
                    if (collectTarget(hero)) {
                        hero.state = 3;
                    }
                }
            }
            else if (hero.y > hero.targetY) {
                hero.y -= 3;
                if (hero.y <= hero.targetY) {
                    hero.y = hero.targetY;
                    hero.state = 0;
                    if (collectTarget(hero)) {
                        hero.state = 3;
                    }
                }
            }
        }
        else if (hero.state == 2) {
            // Cleared: fire opens the stage-result screen with its slide offsets set.
            if (firePressed) {
                anyKeyPressed = false;
                firePressed = false;
                state = 6;
                subState = 0;
                scrollY = 220;
                scrollX = 75;
            }
        }
        else if (hero.state == 3) {
            // Failed: fire takes a life and reloads the same level from its map file, keeping
            // totalScore, then shows the life-lost screen. That screen's images are loaded here
            // and released when it closes.
            if (firePressed) {
                anyKeyPressed = false;
                firePressed = false;
                --lives;
                moveCounter = 0;
                displayMoves = 0;
                roundScore = 0;
                units = new Unit[10];
                for (int i = 0; i < units.length; ++i) {
                    units[i] = new Unit();
                }
                map = new TileMap(new StringBuffer().append(level).append(".map").toString());
                placeHero();
                countTargets();
                state = 200;
                endScrolling = true;
                scrollOffset = 0;
                try {
                    endBackground = Image.createImage("/b07.png");
                    loseImage = Image.createImage("/lose.png");
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Checked after the hero update, so the step that collects the last target ends in the
        // cleared state instead of idle.
        if (remainingTargets <= 0) {
            hero.state = 2;
        }
    }
    
    // The current cell must lie inside the inner board area and the target tile must not be negative.
    private boolean canMoveTo(final int col, final int row, final int targetCol, final int targetRow) {
        // row + 1 <= 8 and row - 1 >= 0 mean rows 1 to 7, and the same holds for columns. From
        // column 7 a right step reads tiles[8][row].
        if (row + 1 <= 8 && row - 1 >= 0 && col + 1 <= 8 && col - 1 >= 0) {
            return map.tiles[targetCol][targetRow] >= 0;
        }
        return false;
    }
    
    /**
     * Fills the arrays allocated by the loading screen: tile images 1 to 4, two frames per facing,
     * the HUD and result artwork, and three digit sets. Slot 0 of tileImages stays empty because
     * drawMap never draws tile 0. The first failing resource skips the rest and is only printed.
     */
    private void loadImages() {
        try {
            for (int i = 0; i < 4; ++i) {
                tileImages[i + 1] = Image.createImage(new StringBuffer().append("/map0").append(i + 1).append(".png").toString());
            }
            for (int j = 0; j < 4; ++j) {
                // Frame names combine the row and frame number, so row 2 loads /a21.png and
                // /a22.png.
                heroFrames[j][0] = Image.createImage(new StringBuffer().append("/a").append(j).append(1).append(".png").toString());
                heroFrames[j][1] = Image.createImage(new StringBuffer().append("/a").append(j).append(2).append(".png").toString());
            }
            bottomBarImage = Image.createImage("/b01.png");
            lifeImage = Image.createImage("/b02.png");
            for (int k = 0; k < 10; ++k) {
                smallDigits[k] = Image.createImage(new StringBuffer().append("/n0").append(k).append(".png").toString());
            }
            for (int l = 0; l < 3; ++l) {
                // The HUD icons come from /b03.png to /b05.png.
                hudIcons[l] = Image.createImage(new StringBuffer().append("/b0").append(l + 3).append(".png").toString());
            }
            for (int n = 0; n < 10; ++n) {
                hudDigits[n] = Image.createImage(new StringBuffer().append("/n1").append(n).append(".png").toString());
            }
            for (int digit = 0; digit < 10; ++digit) {
                scoreDigits[digit] = Image.createImage(new StringBuffer().append("/n3").append(digit).append(".png").toString());
            }
            stageBackground = Image.createImage("/b06.png");
            stageImage1 = Image.createImage("/d01.png");
            stageImage2 = Image.createImage("/d02.png");
            stageImage3 = Image.createImage("/d03.png");
            separatorImage = Image.createImage("/n22.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Scans map.spawns row by row. For each cell holding 5 it takes the first inactive unit, marks
     * it active and places it at that cell's pixel position. With several such cells each gets its
     * own unit and hero ends as the last one; if no unit is free, hero becomes null, and with no
     * such cell hero keeps its previous object.
     */
    private void placeHero() {
        for (int i = 0; i < map.height; ++i) {
            for (int j = 0; j < map.width; ++j) {
                if (map.spawns[j][i] == 5) {
                    Unit hero = null;
                    for (int k = 0; k < units.length; ++k) {
                        if (units[k].active == 0) {
                            hero = units[k];
                            hero.x = 0;
                            hero.y = 0;
                            hero.direction = 0;
                            hero.state = 0;
                            break;
                        }
                    }
                    this.hero = hero;
                    if (this.hero != null) {
                        this.hero.active = 1;
                        this.hero.x = j * 30;
                        this.hero.y = i * 30;
                        this.hero.direction = 0;
                        this.hero.state = 0;
                    }
                    else {
                        System.out.println("fuck");
                    }
                }
            }
        }
    }
    
    /**
     * Counts tiles equal to 3; it runs after each map load.
     */
    private void countTargets() {
        remainingTargets = 0;
        for (int i = 0; i < map.height; ++i) {
            for (int j = 0; j < map.width; ++j) {
                if (map.tiles[j][i] == 3) {
                    ++remainingTargets;
                }
            }
        }
    }
    
    // Marks a target tile as collected; returns true when the unit stands on any other tile.
    private boolean collectTarget(final Unit unit) {
        // Uses the cell under the unit's top-left pixel. Positions are whole cells here because
        // the walk clamps to its target first.
        if (map.tiles[unit.x / 30][unit.y / 30] == 3) {
            map.tiles[unit.x / 30][unit.y / 30] = 4;
            --remainingTargets;
            return false;
        }
        return true;
    }
    
    /**
     * Only sets flags. A handler clears a flag when it acts on it, so one press triggers one
     * action, and keyReleased clears it too. anyKeyPressed is set for every key, including
     * unmapped ones.
     */
    @Override
    public final void keyPressed(final int keyCode) {
        anyKeyPressed = true;
        if (keyCode == -6) {
            selectPressed = true;
        }
        else if (keyCode == -7) {
            backPressed = true;
        }
        else {
            // Each number key is paired with a negative code for the same direction or fire. -6
            // and -7 act as select and back.
            switch (keyCode) {
                case KEY_NUM2:
                case -1: {
                    upPressed = true;
                    break;
                }
                case KEY_NUM8:
                case -2: {
                    downPressed = true;
                    break;
                }
                case KEY_NUM4:
                case -3: {
                    leftPressed = true;
                    break;
                }
                case KEY_NUM6:
                case -4: {
                    rightPressed = true;
                    break;
                }
                case KEY_NUM5:
                case -5: {
                    firePressed = true;
                    break;
                }
            }
        }
    }
    
    /**
     * Clears the flag of the released key; releasing any key also clears anyKeyPressed.
     */
    @Override
    public final void keyReleased(final int keyCode) {
        anyKeyPressed = false;
        if (keyCode == -6) {
            selectPressed = false;
        }
        else if (keyCode == -7) {
            backPressed = false;
        }
        else {
            switch (keyCode) {
                case KEY_NUM2:
                case -1: {
                    upPressed = false;
                    break;
                }
                case KEY_NUM8:
                case -2: {
                    downPressed = false;
                    break;
                }
                case KEY_NUM4:
                case -3: {
                    leftPressed = false;
                    break;
                }
                case KEY_NUM6:
                case -4: {
                    rightPressed = false;
                    break;
                }
                case KEY_NUM5:
                case -5: {
                    firePressed = false;
                    break;
                }
            }
        }
    }
    
    /**
     * Runs when the canvas is hidden. It saves the current state and shows the suspend screen,
     * unless a state is already saved, so a second hide cannot overwrite it with -2. All key flags
     * are cleared so a held key does not act on return, and music stops.
     */
    @Override
    public final void hideNotify() {
        if (savedState == -5) {
            savedState = state;
            state = -2;
        }
        anyKeyPressed = false;
        firePressed = false;
        rightPressed = false;
        leftPressed = false;
        upPressed = false;
        downPressed = false;
        selectPressed = false;
        backPressed = false;
        if (musicOn) {
            try {
                RpgCanvas.musicPlayer.stop();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Nothing happens on show; the suspend screen waits for a key before restoring the saved
     * state.
     */
    @Override
    public final void showNotify() {
    }
    
    /**
     * Opens or creates the store named rpg. On failure recordStore keeps its old value, and the
     * callers' own catch blocks absorb the errors that follow.
     */
    private void openRecordStore() {
        try {
            recordStore = RecordStore.openRecordStore("rpg", true);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Closes the store, ignoring any error, including one from a store that never opened.
     */
    private void closeRecordStore() {
        try {
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    private void loadScores() {
        openRecordStore();
        try {
            // Record 1 holds the five ints written by saveScores. Until the first save the store
            // has no record, and that or any other failure leaves every score at 0.
            final byte[] record = recordStore.getRecord(1);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            for (int i = 0; i < scores.length; ++i) {
                scores[i] = dataInputStream.readInt();
            }
        }
        catch (Exception ex) {}
        finally {
            closeRecordStore();
        }
    }
    
    /**
     * Runs after insertScore when a game ends, either by running out of lives or by reaching level
     * 35.
     */
    private void saveScores() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        openRecordStore();
        try {
            for (int i = 0; i < scores.length; ++i) {
                dataOutputStream.writeInt(scores[i]);
            }
            // Writes the five ints (20 bytes) as record 1, added on a store that has no record
            // yet (a new store gives it id 1). Other failures are swallowed, which leaves only the
            // in-memory ranking.
            final byte[] record = byteArrayOutputStream.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(record, 0, record.length);
            }
            else {
                recordStore.setRecord(1, record, 0, record.length);
            }
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {
        }
        finally {
            closeRecordStore();
        }
    }
    
    /**
     * Inserts totalScore into the descending ranking at the first entry it strictly beats,
     * shifting lower entries down and dropping the last. Ties rank below the existing score. For
     * example, [500,300,200,100,0] with 250 gives slot 2 and [500,300,250,200,100].
     */
    private void insertScore() {
        // 10 lies past the table's end and means no entry was beaten, which leaves the ranking
        // unchanged.
        int slot = 10;
        for (int i = 0; i < scores.length; ++i) {
            if (totalScore > scores[i]) {
                slot = i;
                break;
            }
        }
        if (slot < scores.length) {
            for (int j = scores.length - 1; j > slot; --j) {
                scores[j] = scores[j - 1];
            }
            scores[slot] = totalScore;
        }
    }
    
    /**
     * Promo screen, reached by backing out of the quit prompt. It draws the exit background and
     * three centred lines spaced by the font height plus 4. Select stops music, ends the loop and
     * opens gameUrl; back stops music and ends the loop without opening it.
     */
    private void drawPromoScreen(final Graphics graphics) {
        final String[] lines = { "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.portal.example" };
        graphics.drawImage(exitImage, 0, 0, 0);
        graphics.setColor(16777215);
        for (int i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], screenWidth >> 1, screenHeight / 3 + i * (font.getHeight() + 4), 17);
        }
        graphics.drawString("确定", 3, screenHeight - 2, 36);
        graphics.drawString("退出", screenWidth - 3, screenHeight - 2, 40);
        if (selectPressed) {
            if (musicOn) {
                try {
                    RpgCanvas.musicPlayer.stop();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            running = false;
            try {
                ElfForever.instance.platformRequest(gameUrl);
            }
            catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
            }
        }
        if (backPressed) {
            if (musicOn) {
                try {
                    RpgCanvas.musicPlayer.stop();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            running = false;
        }
    }
}
