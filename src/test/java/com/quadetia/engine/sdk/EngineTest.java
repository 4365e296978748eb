/*
 * Checks that Engine loads its SDK, shows an image file through the view it returns and passes
 * each lifecycle call on, as read from log messages under tag "EngineSDK". The channel logged at
 * creation comes from the app's IBIMUYUCHANNEL meta-data, and is "common" when that key is absent.
 */
package com.quadetia.engine.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.ibimuyu.framework.util.Fixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void unloadEngine() {
        // Engine keeps its loaded constructor in a static field, so clearing it before each test
        // makes the next Engine load afresh.
        ReflectionHelpers.setStaticField(Engine.class, "mEngineConstructor", null);
    }

    private String engineLog() {
        return ShadowLog.getLogsForTag("EngineSDK").stream().map(item -> item.msg).collect(Collectors.joining(","));
    }

    @Test
    public void engineLoadsTheSdkAndForwardsEachCall() throws Exception {
        File image = Fixtures.png(new File(app.getCacheDir(), "theme.png"), 6, 4);
        Engine engine = new Engine(app);

        ImageView view = (ImageView) engine.loadView(image.getPath());
        engine.onResume();
        engine.onPause();
        engine.onDestroy();

        // Width 6 of the 6x4 PNG shows the view displays the decoded file.
        assertEquals(6, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertEquals("onCreate channel=common,onResume,onPause,onDestroy", engineLog());
    }

    @Test
    public void engineTakesTheChannelFromMetaDataElseCommon() {
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        metaData.putString("IBIMUYUCHANNEL", "koobee");
        new Engine(app);
        // Reset so the second Engine loads again and logs its own onCreate with the new channel.
        unloadEngine();
        metaData.remove("IBIMUYUCHANNEL");
        new Engine(app);

        assertEquals("onCreate channel=koobee,onCreate channel=common", engineLog());
    }
}
