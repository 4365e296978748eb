/*
 * Checks which dex ThemeAndDexUtils picks: the app's code path while the update folder holds
 * nothing of that name, then the highest-numbered <name><digits>.dex.
 */
package com.ibimuyu.framework.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ThemeAndDexUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loadDexPathIsTheNewestUpdateOfItsNameElseTheAppsCode() throws Exception {
        assertEquals(app.getPackageCodePath(), ThemeAndDexUtils.getLoadDexPath(app, "wallpaper").path);

        File update = app.getDir("update", 0);
        // Versions compare as numbers, so 126 beats 99 and 12 beats 3; "wallpaper.dex" has no
        // digits and "127.jar" the wrong suffix, and with the empty name "wallpaper3.dex" is no
        // lock-screen update, since digits must start the name.
        for (String name : new String[] {"99.dex", "126.dex", "wallpaper3.dex", "wallpaper12.dex", "wallpaper.dex", "127.jar"}) {
            Fixtures.write(new File(update, name), new byte[1]);
        }

        assertEquals(new File(update, "126.dex").getPath(), ThemeAndDexUtils.getLoadDexPath(app).path);
        assertEquals("126", ThemeAndDexUtils.getMaxUpdateDex(app).version);
        assertEquals(new File(update, "wallpaper12.dex").getPath(), ThemeAndDexUtils.getLoadDexPath(app, "wallpaper").path);
    }
}
