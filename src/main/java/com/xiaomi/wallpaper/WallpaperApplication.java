/*
 * Keeps the running application in a static field for static helpers; getApplication returns null
 * before onCreate.
 */
package com.xiaomi.wallpaper;

import io.flutter.app.FlutterApplication;

public class WallpaperApplication extends FlutterApplication {

    private static WallpaperApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static WallpaperApplication getApplication() {
        return instance;
    }

}
