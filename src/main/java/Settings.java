/**
 * Game settings read at start-up.
 */
public final class Settings {
    // Music plays from the first main-menu paint unless this is turned off.
    static boolean musicEnabled = true;
}
