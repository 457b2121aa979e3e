/*
 * Thin static helpers over the platform log, toast and clock, plus the rule that turns a track
 * path into the name shown for it.
 */
package util;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

/**
 * Logging and small text helpers shared by the screens and the playback service.
 */
public class Logger {
    private static final String TAG = "Logger";

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, throwable.toString(), throwable);
    }

    /** The name shown for a track: "sounds/tone_a.ogg" gives "tone_a". */
    public static String toDisplayName(String path) {
        // With no slash, lastIndexOf gives -1 and the whole string is kept; the path must not be
        // null.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a name like ".ogg" whole, while "a.b.ogg" loses only its last
        // extension and gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The current time in seconds, counted since boot so that clock changes don't move it. */
    public static long now() {
        // Integer division truncates: 1999 ms since boot reads as 1.
        return SystemClock.elapsedRealtime() / 1000;
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
