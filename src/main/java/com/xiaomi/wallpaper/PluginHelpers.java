package com.xiaomi.wallpaper;

public class PluginHelpers {

    /**
     * Maps the literal string "null" to Java null; a non-String value other than that makes the
     * cast fail, and a null arg throws.
     */
    public static String getArgument(Object arg) {
        return arg.equals("null") ? null : (String) arg;

    }
}
