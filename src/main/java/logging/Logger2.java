/*
 * Writes messages to android.util.Log under a tag. The first time Log's native side is missing, it
 * switches for the whole process to java.util.logging.
 */
package logging;

import android.util.Log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the library on android.util.Log. Off Android (a PC/SC reader on a desktop JVM) Log has
 * no native side, so the messages go to java.util.logging instead.
 */
public final class Logger2 {

    /**
     * Static, so every instance shares it; after the first UnsatisfiedLinkError it stays false and
     * later calls go straight to java.util.logging.
     */
    private static boolean onAndroid = true;

    private final String tag;

    public Logger2(final String tag) {
        this.tag = tag;
    }

    public void log(final String message) {
        print(Log.INFO, message);
    }

    public void d(final String message) {
        print(Log.DEBUG, message);
    }

    public void e(final String message) {
        print(Log.ERROR, message);
    }

    public void error(final String message) {
        print(Log.ERROR, message);
    }

    private void print(final int priority, final String message) {
        if (onAndroid) {
            try {
                // String.valueOf prints a null message as "null" instead of passing null to Log.
                Log.println(priority, this.tag, String.valueOf(message));
                return;
            } catch (final UnsatisfiedLinkError e) {
                onAndroid = false;
            }
        }
        // Only ERROR maps to SEVERE; INFO and DEBUG become FINE, which the default
        // java.util.logging level of INFO does not print.
        Logger.getLogger(this.tag).log(priority == Log.ERROR ? Level.SEVERE : Level.FINE, message);
    }
}
