/*
 * Checks WallpaperSDK's three ways to fill the app's "wallpaper" folder: from a Bitmap, from an
 * image file and from a theme zip. A picture must leave exactly a JPEG, an enableScroll file, a
 * manifest.xml naming that JPEG and the success marker; a zip is unzipped into the folder after it
 * is cleared. Files that are neither image nor zip, and paths that do not exist, are refused. Each
 * test sets the channel to "common" first because FrameworkCfg is static and keeps whatever an
 * earlier test set.
 */
package com.quadetia.framework.live_wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ibimuyu.framework.cfg.FrameworkCfg;
import com.ibimuyu.framework.util.Fixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSDKTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void setUp() {
        FrameworkCfg.setChannel("common");
        dir = app.getDir("wallpaper", 0);
    }

    /**
     * File.list() gives no defined order, so names are sorted before arrays are compared.
     */
    static String[] wallpaperFiles(Application app) {
        String[] names = app.getDir("wallpaper", 0).list();
        Arrays.sort(names);
        return names;
    }

    /** What a picture wallpaper leaves in the wallpaper folder, and nothing beside it. */
    static void assertPictureWallpaper(Application app, int width) throws Exception {
        File dir = app.getDir("wallpaper", 0);
        // The exact sorted list means any stale file from before must have been removed.
        assertArrayEquals(new String[] {"default_desktop_wallpaper.jpg", "enableScroll", "manifest.xml", "success"},
                wallpaperFiles(app));
        // Width alone tells the saved picture came from the given bitmap or file.
        assertEquals(width, BitmapFactory.decodeFile(new File(dir, "default_desktop_wallpaper.jpg").getPath()).getWidth());
        assertTrue(new String(Files.readAllBytes(new File(dir, "manifest.xml").toPath()))
                .contains("<Image src=\"default_desktop_wallpaper.jpg\"/>"));
        // A sibling file named wallpapersuccess, as joining the paths without a separator would
        // make, must not exist.
        assertFalse(new File(dir.getPath() + "success").exists());
    }

    @Test
    public void pictureBecomesTheWallpaper() throws Exception {
        // A leftover file that applying must clear away.
        Fixtures.write(new File(dir, "stale"), new byte[1]);

        assertTrue(WallpaperSDK.applyWallpaperFromPicture(app, Bitmap.createBitmap(8, 5, Bitmap.Config.ARGB_8888)));

        assertPictureWallpaper(app, 8);
    }

    @Test
    public void fileThatIsNoImageIsRefused() throws Exception {
        File text = Fixtures.write(new File(app.getCacheDir(), "note.txt"), "not an image".getBytes());

        assertFalse(WallpaperSDK.applyWallpaperFromFile(app, text.getPath()));
        assertFalse(WallpaperSDK.applyWallpaper(app, text.getPath()));
        // A path to no file also gives false rather than an exception.
        assertFalse(WallpaperSDK.applyWallpaper(app, new File(app.getCacheDir(), "missing.zip").getPath()));
    }

    @Test
    public void imageFileBecomesTheWallpaper() throws Exception {
        File image = Fixtures.png(new File(app.getCacheDir(), "photo.png"), 7, 3);

        assertTrue(WallpaperSDK.applyWallpaper(app, image.getPath()));

        assertPictureWallpaper(app, 7);
    }

    @Test
    public void themeZipIsUnzippedIntoTheClearedFolder() throws Exception {
        Fixtures.write(new File(dir, "stale"), new byte[1]);
        File zip = Fixtures.write(new File(app.getCacheDir(), "theme.zip"),
                Fixtures.zip("manifest.xml", "<Lockscreen/>", "images/bg.png", "png"));

        assertTrue(WallpaperSDK.applyWallpaper(app, zip.getPath()));

        assertArrayEquals(new String[] {"images", "manifest.xml", "success"}, wallpaperFiles(app));
        assertTrue(new File(dir, "images/bg.png").isFile());
    }

    @Test
    public void gioneeAppliesTheLiveWallpaperZipInsideTheZip() throws Exception {
        // Under this channel the outer zip is expected to carry live_wallpaper.zip, and only that
        // inner zip's content is unzipped.
        FrameworkCfg.setChannel("gionee_live_wallpaper");
        File zip = Fixtures.write(new File(app.getCacheDir(), "theme.zip"), Fixtures.zip(
                "manifest.xml", "outer", "live_wallpaper.zip", Fixtures.zip("manifest.xml", "inner")));

        assertTrue(WallpaperSDK.applyWallpaper(app, zip.getPath()));

        assertArrayEquals(new String[] {"manifest.xml", "success"}, wallpaperFiles(app));
        assertEquals("inner", new String(Files.readAllBytes(new File(dir, "manifest.xml").toPath())));
        // Under this channel a zip without the inner live_wallpaper.zip is refused.
        assertFalse(WallpaperSDK.applyWallpaper(app, Fixtures.write(new File(app.getCacheDir(), "plain.zip"),
                Fixtures.zip("manifest.xml", "outer")).getPath()));
    }
}
