/*
 * Checks the live wallpaper services. WallpaperServiceImpl and its engine are expected to pass
 * each callback to the renderer in order, logged under tag "WallpaperInterfaceImpl", and to set
 * the channel to "common" when none is set. A WALLPAPER_CHANGED_ACTION broadcast applies the
 * picture at its path; WallpaperDaemonService applies it, sets the system image wallpaper and then
 * the live one again; HelpWallpaperService sets the live wallpaper and broadcasts the path only
 * once that service shows as running. Set components are read from RecordingWallpaperManager.
 */
package com.quadetia.framework.live_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.ibimuyu.framework.cfg.FrameworkCfg;
import com.ibimuyu.framework.util.Fixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServicesTest {

    /**
     * The component every test expects to be set as live wallpaper: this package's
     * WallpaperServiceImpl.
     */
    private static final ComponentName LIVE_WALLPAPER = new ComponentName("com.ibimuyu.lockscreen",
            WallpaperServiceImpl.class.getName());

    private final Application app = RuntimeEnvironment.getApplication();
    private String image;

    @Before
    public void setUp() throws Exception {
        // The recorded list is static and outlives each test, so it is emptied first.
        RecordingWallpaperManager.components.clear();
        // Null, so the test can see the service fill in its default channel.
        FrameworkCfg.setChannel(null);
        image = Fixtures.png(new File(app.getCacheDir(), "photo.png"), 9, 9).getPath();
    }

    private List<String> rendererCalls() {
        return ShadowLog.getLogsForTag("WallpaperInterfaceImpl").stream().map(item -> item.msg)
                .collect(Collectors.toList());
    }

    private Intent changed(String path) {
        return new Intent(WallpaperInterface.WALLPAPER_CHANGED_ACTION)
                .putExtra(WallpaperInterface.WALLPAPER_PATH_EXTRA, path);
    }

    @Test
    public void wallpaperServiceForwardsEveryCallbackToThePlugin() {
        ServiceController<WallpaperServiceImpl> controller = Robolectric.buildService(WallpaperServiceImpl.class).create();
        WallpaperService.Engine engine = controller.get().onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();

        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, 0, 10, 10);
        engine.onSurfaceRedrawNeeded(holder);
        engine.onVisibilityChanged(true);
        engine.onOffsetsChanged(0.5f, 0f, 0.5f, 0f, 0, 0);
        engine.onDesiredSizeChanged(10, 10);
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
        controller.destroy();

        assertEquals("common", FrameworkCfg.getChannel());
        // onCreate_Engine and onDestroy_Engine are the engine's own calls, nested inside the
        // service's onCreate and onDestroy.
        assertEquals(Arrays.asList("onCreate", "onCreate_Engine", "onSurfaceCreated", "onSurfaceChanged",
                "onSurfaceRedrawNeeded", "onVisibilityChanged", "onOffsetsChanged", "onDesiredSizeChanged",
                "onTouchEvent", "onSurfaceDestroyed", "onDestroy_Engine", "onDestroy"), rendererCalls());
    }

    @Test
    public void changedBroadcastAppliesTheWallpaperInTheRunningService() throws Exception {
        Robolectric.buildService(WallpaperServiceImpl.class).create();

        // An empty path must change nothing; idle() runs the broadcast on the main looper before
        // the check.
        app.sendBroadcast(changed(""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, WallpaperSDKTest.wallpaperFiles(app).length);

        app.sendBroadcast(changed(image));
        shadowOf(Looper.getMainLooper()).idle();
        WallpaperSDKTest.assertPictureWallpaper(app, 9);
        // After applying, the renderer's most recent logged call must be onChangeWallpaper.
        assertEquals("onChangeWallpaper", rendererCalls().get(rendererCalls().size() - 1));
    }

    @Test
    public void daemonAppliesTheWallpaperAndSetsTheLiveWallpaperAgain() throws Exception {
        Robolectric.buildService(WallpaperDaemonService.class, changed(image)).create().startCommand(0, 1);

        WallpaperSDKTest.assertPictureWallpaper(app, 9);
        // The system ImageWallpaper is set first and the live wallpaper after it, in this order.
        assertEquals(Arrays.asList(new ComponentName("com.android.systemui", "com.android.systemui.ImageWallpaper"),
                LIVE_WALLPAPER), RecordingWallpaperManager.components);
    }

    @Test
    public void helpServiceSetsTheLiveWallpaperAndBroadcastsOnceItRuns() {
        Robolectric.buildService(HelpWallpaperService.class, new Intent().putExtra(
                WallpaperInterface.WALLPAPER_PATH_EXTRA, image)).create().startCommand(0, 1);
        // The live wallpaper is set at once on start, before any broadcast.
        assertEquals(Collections.singletonList(LIVE_WALLPAPER), RecordingWallpaperManager.components);

        // Three seconds pass with the live service not running, so no broadcast may be sent yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = LIVE_WALLPAPER;
        // Makes ActivityManager report the live wallpaper service as running; within one more
        // second the waiting service must notice and send the path.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(WallpaperInterface.WALLPAPER_CHANGED_ACTION, sent.getAction());
        assertEquals(image, sent.getStringExtra(WallpaperInterface.WALLPAPER_PATH_EXTRA));
    }
}
