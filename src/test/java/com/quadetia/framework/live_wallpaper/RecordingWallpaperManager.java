package com.quadetia.framework.live_wallpaper;

import android.app.IWallpaperManager;
import android.app.WallpaperManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Robolectric's WallpaperManager shadow, which needs a class SDK 35 lacks,
 * and records the live wallpaper components set through IWallpaperManager.
 */
@Implements(WallpaperManager.class)
public class RecordingWallpaperManager {

    public static final List<ComponentName> components = new ArrayList<>();

    @Implementation
    protected IWallpaperManager getIWallpaperManager() {
        return (IWallpaperManager) Proxy.newProxyInstance(IWallpaperManager.class.getClassLoader(),
                new Class<?>[] {IWallpaperManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setWallpaperComponent")) {
                        components.add((ComponentName) args[0]);
                    }
                    return null;
                });
    }
}
