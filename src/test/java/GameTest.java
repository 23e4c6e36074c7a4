/*
 * Drives ElfForever end to end through MicroEmulator's headless runner. start launches the MIDlet,
 * captures its RpgCanvas and waits for the first paint. Each test then feeds key codes through
 * press or step, which hold a key until a polled condition on the canvas holds. The canvas's
 * private fields (state, hero, map, scores and others) are read and set by reflection through
 * field, setField and declared, so the assertions follow the game's own numbers for screens and
 * states. Most waits go through await, which polls for up to ten seconds, so a stalled test fails
 * with "timed out" instead of hanging.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Plays the game as MicroEmulator runs it: each test starts ElfForever headless (record stores
 * live in memory), presses the phone's keys on its canvas and reads what the game shows or stores.
 */
public class GameTest {
    /**
     * Key codes passed straight to keyPressed; as the tests use them, SELECT is the left soft key
     * and BACK the right one.
     */
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int SELECT = -6;
    private static final int BACK = -7;
    // Level 1's one path from its spawn at column 1, row 1.
    private static final int[] LEVEL_ONE = { RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, LEFT, LEFT, LEFT, LEFT };

    /**
     * The canvas the MIDlet shows, fetched anew for each test in start.
     */
    private RpgCanvas game;

    @Before
    public void start() {
        // The cast to RpgCanvas below only works if the MIDlet's classes come from the same class
        // loader as the test's, which the system class loader option provides.
        Headless.main(new String[] { "--appclassloader", "system", "ElfForever" });
        await(() -> Display.getDisplay(ElfForever.instance).getCurrent() != null);
        game = (RpgCanvas) Display.getDisplay(ElfForever.instance).getCurrent();
        // Waiting for the first paint means the main menu, and with it the music setting, is in
        // place before any key is pressed.
        await(() -> intField("paintCount") == 1);
    }

    @Test
    public void startShowsTheMainMenu() {
        assertEquals(0, intField("state"));
        assertFalse(boolField("inGameMenu"));
        assertEquals(Settings.musicEnabled, boolField("musicOn"));
        // Record stores start empty in memory for each test, so the ranking reads as five zeros.
        assertArrayEquals(new int[5], (int[]) field(game, "scores"));
    }

    @Test
    public void menusWrapAroundTheirEntries() {
        // The main menu has seven entries: LEFT from entry 0 wraps to 6, and RIGHT from 6 wraps
        // back to 0.
        press(LEFT, () -> intField("menuIndex") == 6);
        press(RIGHT, () -> intField("menuIndex") == 0);
        newGame();
        openInGameMenu();
        // The in-game menu has eight entries, 0 to 7, and FIRE on entry 0 returns to play.
        press(LEFT, () -> intField("menuIndex") == 7);
        press(RIGHT, () -> intField("menuIndex") == 0);
        press(FIRE, () -> intField("state") == 4);
    }

    @Test
    public void newGameLoadsLevelOne() {
        newGame();
        assertEquals(1, intField("level"));
        assertEquals(3, intField("lives"));
        assertEquals(0, intField("totalScore"));
        // Level 1 holds twelve targets, one for each step of LEVEL_ONE; the spawn at column 1, row
        // 1 puts the hero at pixel 30, 30, so a cell is 30 pixels.
        assertEquals(12, intField("remainingTargets"));
        assertEquals(30, hero().x);
        assertEquals(30, hero().y);
        assertNotNull(((Object[][]) field(game, "heroFrames"))[3][1]);
    }

    @Test
    public void stepsLightTargetsWallsBlockAndTheLastTargetClears() {
        newGame();
        // There is no target above the spawn, so UP only turns the hero to face up; three frames
        // give it time to move, yet it stays idle at y 30.
        press(UP, () -> hero().direction == 1);
        awaitFrames(3);
        assertEquals(0, hero().state);
        assertEquals(30, hero().y);
        // One step right moves one cell: x goes from 30 to 60, and the target at column 2, row 1
        // turns from 3 to 4, leaving 11.
        step(RIGHT);
        assertEquals(60, hero().x);
        assertEquals(4, map().tiles[2][1]);
        assertEquals(11, intField("remainingTargets"));
        for (int i = 1; i < LEVEL_ONE.length; ++i) {
            step(LEVEL_ONE[i]);
        }
        // State 2 marks the level cleared once the twelfth target is lit.
        assertEquals(2, hero().state);
        assertEquals(0, intField("remainingTargets"));
    }

    @Test
    public void tallyAddsTheBonusOnceAndFireLoadsTheNextLevel() {
        clearLevelOne();
        tally();
        // The bonus is 20 for each move under fifty, taken from the move count the tally shows; a
        // count of 12 would give (50 - 12) * 20 = 760.
        final int bonus = (50 - intField("displayMoves")) * 20;
        assertEquals(bonus, intField("totalScore"));
        // Five more frames with the tally open must not add the bonus a second time.
        awaitFrames(5);
        assertEquals(bonus, intField("totalScore"));
        // FIRE moves on to state 5 with the level already raised to 2; state 4 follows once the
        // new map is in place, equal to a fresh read of 2.map.
        press(FIRE, () -> intField("state") == 5);
        assertEquals(2, intField("level"));
        await(() -> intField("state") == 4);
        assertArrayEquals(new TileMap("2.map").tiles, map().tiles);
    }

    @Test
    public void clearingLevel34RanksTheScoreAndReturnsToTheMenu() {
        clearLevelOne();
        tally();
        final int score = intField("totalScore");
        final TileMap cleared = map();
        // Making the cleared level 34, the last map, lets FIRE run past the end: level becomes 35,
        // the map is kept and the game returns to the main menu.
        setField("level", Integer.valueOf(34));
        press(FIRE, () -> intField("state") == 0);
        assertEquals(35, intField("level"));
        assertFalse(boolField("inGameMenu"));
        assertSame(cleared, map());
        // A second canvas reads the ranking back from the record store, so the score must have
        // been stored there.
        assertArrayEquals(new int[] { score, 0, 0, 0, 0 }, (int[]) field(new RpgCanvas(), "scores"));
    }

    @Test
    public void landingOffATargetCostsALifeAndRestartsTheLevel() {
        newGame();
        // Stepping back onto the spawn, which is already lit, lands off a target and sets state 3.
        step(RIGHT);
        step(LEFT);
        assertEquals(3, hero().state);
        // FIRE opens screen 200, takes a life and reloads level 1: the lit target is back to 3,
        // all twelve targets count again and the hero is back on the spawn.
        press(FIRE, () -> intField("state") == 200);
        assertEquals(2, intField("lives"));
        assertEquals(3, map().tiles[2][1]);
        assertEquals(12, intField("remainingTargets"));
        assertEquals(30, hero().x);
        await(() -> !boolField("endScrolling"));
        press(FIRE, () -> intField("state") == 4);
    }

    @Test
    public void gameOverRanksTheScoreAndARestartReadsItBack() {
        clearLevelOne();
        tally();
        final int score = intField("totalScore");
        press(FIRE, () -> intField("state") == 5);
        await(() -> intField("state") == 4);
        // Level 2, like level 1, has a target right of its spawn: stepping there and back costs
        // a life.
        for (int lives = 3; lives > 0; --lives) {
            step(RIGHT);
            step(LEFT);
            press(FIRE, () -> intField("state") == 200);
            await(() -> !boolField("endScrolling"));
            // On the last life FIRE leaves screen 200 for the main menu instead of play, so the
            // loop waits for any state other than 200.
            press(FIRE, () -> intField("state") != 200);
        }
        assertEquals(0, intField("state"));
        assertFalse(boolField("inGameMenu"));
        assertArrayEquals(new int[] { score, 0, 0, 0, 0 }, (int[]) field(game, "scores"));
        assertArrayEquals(new int[] { score, 0, 0, 0, 0 }, (int[]) field(new RpgCanvas(), "scores"));
    }

    @Test
    public void rankingOpensFromTheMenuAndBackReturns() {
        // Entry 4 opens the ranking, state 201.
        openMenuEntry(4, 201);
        press(BACK, () -> intField("state") == 0);
    }

    @Test
    public void leftSoftKeyPausesAndResumesPlay() {
        newGame();
        press(SELECT, () -> boolField("paused"));
        // keyPressed and keyReleased are called directly because no change is expected while
        // paused; fifteen frames of a held RIGHT leave x at 30.
        game.keyPressed(RIGHT);
        awaitFrames(15);
        game.keyReleased(RIGHT);
        assertEquals(30, hero().x);
        press(SELECT, () -> !boolField("paused"));
        step(RIGHT);
        assertEquals(60, hero().x);
    }

    @Test
    public void returnDialogOpensTheInGameMenuWhoseFirstEntryResumes() {
        newGame();
        press(BACK, () -> boolField("confirmReturn"));
        // SELECT without first choosing yes closes the dialog and play goes on, so the following
        // step still moves the hero.
        press(SELECT, () -> !boolField("confirmReturn"));
        step(RIGHT);
        openInGameMenu();
        assertTrue(boolField("inGameMenu"));
        // Resuming from entry 0 keeps the hero's position and the lit target, and later steps
        // still work.
        press(FIRE, () -> intField("state") == 4);
        assertEquals(60, hero().x);
        assertEquals(4, map().tiles[2][1]);
        step(RIGHT);
        assertEquals(90, hero().x);
    }

    @Test
    public void helpAboutAndMusicScreensOpenAndReturn() {
        // Entries 1, 2 and 3 open states 2, 3 and 1; on state 1 each SELECT flips musicOn.
        openMenuEntry(1, 2);
        press(BACK, () -> intField("state") == 0);
        openMenuEntry(2, 3);
        press(BACK, () -> intField("state") == 0);
        openMenuEntry(3, 1);
        final boolean music = boolField("musicOn");
        press(SELECT, () -> boolField("musicOn") != music);
        press(SELECT, () -> boolField("musicOn") == music);
        press(BACK, () -> intField("state") == 0);
    }

    @Test
    public void exitAsksThenThePromoScreenEndsTheGame() {
        // Entry 6 asks first: SELECT backs out to the menu, while BACK confirms and shows screen
        // -3, where a second BACK stops the game loop.
        openMenuEntry(6, -4);
        press(SELECT, () -> intField("state") == 0);
        press(FIRE, () -> intField("state") == -4);
        press(BACK, () -> intField("state") == -3);
        press(BACK, () -> !boolField("running"));
        assertGameEnded();
    }

    @Test
    public void gameChannelRequestsItsUrlAndEndsTheGame() {
        final List<String> messages = new CopyOnWriteArrayList<String>();
        // The emulator reports the MIDlet's URL request as a message, so a listener collects
        // message texts for the await below.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        // Entry 5 asks the other way round: BACK cancels and SELECT confirms.
        openMenuEntry(5, -4);
        press(BACK, () -> intField("state") == 0);
        press(FIRE, () -> intField("state") == -4);
        press(SELECT, () -> !boolField("running"));
        await(() -> messages.toString().contains("http://portal.example/go/games"));
        assertGameEnded();
    }

    @Test
    public void aHiddenCanvasShowsTheResumeScreenUntilAKey() {
        newGame();
        step(RIGHT);
        final Display display = Display.getDisplay(ElfForever.instance);
        // Showing another Displayable hides the canvas, which switches the game to state -2.
        display.setCurrent(new Form("call"));
        await(() -> intField("state") == -2);
        display.setCurrent(game);
        // A key press, here 53, MIDP's code for the 5 key, returns to play with the hero still at
        // x 60.
        press(53, () -> intField("state") == 4);
        assertEquals(-5, intField("savedState"));
        assertEquals(60, hero().x);
    }

    @Test
    public void aNewScoreRanksBelowTiesAndOnlyAboveLowerScores() throws Exception {
        // insertScore is private, so reflection makes it callable.
        final Method insertScore = RpgCanvas.class.getDeclaredMethod("insertScore");
        insertScore.setAccessible(true);
        setField("scores", new int[] { 500, 300, 200, 100, 50 });
        setField("totalScore", Integer.valueOf(300));
        insertScore.invoke(game);
        // 300 ties the second score and goes below it, so 50 drops off the end; 40 is below all
        // five scores and changes nothing.
        assertArrayEquals(new int[] { 500, 300, 300, 200, 100 }, (int[]) field(game, "scores"));
        setField("totalScore", Integer.valueOf(40));
        insertScore.invoke(game);
        assertArrayEquals(new int[] { 500, 300, 300, 200, 100 }, (int[]) field(game, "scores"));
    }

    @Test
    public void theBonusFloorsAtTwentyPastFiftyMoves() {
        newGame();
        // Setting state 2 directly marks level 1 cleared without walking it.
        hero().state = 2;
        // 51 * 40 puts the move counter past fifty moves, where (50 - moves) * 20 would be
        // negative; the bonus still comes out at 20.
        setField("moveCounter", Integer.valueOf(51 * 40));
        // Two frames let the game see the cleared state before FIRE opens the tally.
        awaitFrames(2);
        tally();
        assertEquals(20, intField("totalScore"));
    }

    private void newGame() {
        press(FIRE, () -> intField("state") == 4);
    }

    private void clearLevelOne() {
        newGame();
        for (int i = 0; i < LEVEL_ONE.length; ++i) {
            step(LEVEL_ONE[i]);
        }
    }

    // From a cleared level: fire opens the tally, skips its scroll and then its count.
    private void tally() {
        // State 6 is the tally; subState becomes 1 and then 2 as each FIRE skips a phase.
        press(FIRE, () -> intField("state") == 6);
        press(FIRE, () -> intField("subState") == 1);
        press(FIRE, () -> intField("subState") == 2);
    }

    // During play: the right soft key opens the return dialog, left picks yes, select confirms.
    private void openInGameMenu() {
        // LEFT moves the choice to yes before SELECT confirms; without it SELECT only closes the
        // dialog.
        press(BACK, () -> boolField("confirmReturn"));
        press(LEFT, () -> boolField("confirmYes"));
        press(SELECT, () -> intField("state") == 0);
    }

    private void openMenuEntry(final int index, final int screen) {
        // RIGHT moves one entry forward; waiting after each press keeps presses from being lost.
        while (intField("menuIndex") != index) {
            final int next = intField("menuIndex") + 1;
            press(RIGHT, () -> intField("menuIndex") == next);
        }
        press(FIRE, () -> intField("state") == screen);
    }

    // A step takes 10 frames: the key is held until the hero walks, then released.
    private void step(final int key) {
        // State 1 shows the move has started; waiting for it to leave 1 lets the step finish
        // before the next one.
        press(key, () -> hero().state == 1);
        await(() -> hero().state != 1);
    }

    // Holds a key until the game has acted on it.
    private void press(final int key, final BooleanSupplier done) {
        // The key stays down until done holds, since the game reacts on a later frame, not inside
        // keyPressed.
        game.keyPressed(key);
        await(done);
        game.keyReleased(key);
    }

    private void assertGameEnded() {
        // The game thread must stop within five seconds and the emulator must no longer hold a
        // context for the MIDlet.
        final Thread thread = (Thread) field(game, "gameThread");
        try {
            thread.join(5000);
        }
        catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
        assertFalse(thread.isAlive());
        assertNull(MIDletBridge.getMIDletContext(ElfForever.instance));
    }

    private void awaitFrames(final int frames) {
        // Counts from the current frame, so awaitFrames(3) waits for three frames after the call.
        final int end = intField("frameCount") + frames;
        await(() -> intField("frameCount") >= end);
    }

    private static void await(final BooleanSupplier condition) {
        // Polls every 2 ms for up to ten seconds; running out fails the test with "timed out".
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(2);
            }
            catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    private Unit hero() {
        return (Unit) field(game, "hero");
    }

    private TileMap map() {
        return (TileMap) field(game, "map");
    }

    private int intField(final String name) {
        // Field.get boxes int and boolean fields, so these helpers unbox them.
        return ((Integer) field(game, name)).intValue();
    }

    private boolean boolField(final String name) {
        return ((Boolean) field(game, name)).booleanValue();
    }

    private static Object field(final Object owner, final String name) {
        try {
            // owner can be any RpgCanvas, such as a second one built to read stored scores.
            return declared(name).get(owner);
        }
        catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    private void setField(final String name, final Object value) {
        try {
            declared(name).set(game, value);
        }
        catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * setAccessible opens the canvas's private fields; lookup failures surface in field and
     * setField as AssertionError.
     */
    private static Field declared(final String name) throws NoSuchFieldException {
        final Field field = RpgCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
