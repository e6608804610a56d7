package com.xiaomi.wallpaper;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public class PluginHelpers {

    private static final String TAG = "PluginHelpers";

    /**
     * Maps the literal string "null" to Java null; a non-String value other than that makes the
     * cast fail, and a null arg throws.
     */
    public static String getArgument(Object arg) {
        return arg.equals("null") ? null : (String) arg;

    }

    /**
     * Closes a stream that may be null or already closed, logging a failure instead of throwing.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.d(TAG, "close error : " + e);
            }
        }
    }
}
