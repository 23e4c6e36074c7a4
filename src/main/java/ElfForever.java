import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the suite names. It creates the game canvas once and shows it; the canvas ends
 * the game itself through notifyDestroyed.
 */
public final class ElfForever extends MIDlet {
    static ElfForever instance;
    private RpgCanvas canvas;

    public ElfForever() {
        instance = this;
    }

    protected final void startApp() {
        // The host calls startApp again when the MIDlet resumes, so the canvas is kept.
        if (canvas == null) {
            canvas = new RpgCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(final boolean unconditional) {
    }
}
