/*
 * Checks LockscreenService's start-up and dispatch. onInit reads the channel from IBIMUYUCHANNEL
 * meta-data, starts PollingHelpService in the chosen package and creates the lock-screen plug-in,
 * taking a channel's own LockscreenServiceImpl when one exists, or an icon plug-in for flag
 * 0x10000000. A named other package lends its context and channel only when its signature matches
 * the app's. Wrapper calls reach the plug-in only after init; the qiku channel takes a newer
 * update zip signed like the app from external storage and kills the process, and koobee hands the
 * application context to ServerWork.
 */
package com.quadetia.framework.lockscreen.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.ibimuyu.framework.cfg.FrameworkCfg;
import com.ibimuyu.framework.util.Fixtures;
import com.main.svr.ServerWork;
import com.quadetia.framework.pollinghelper.PollingHelpService;
import com.quadetia.lockscreen.load.LockscreenServiceImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LockscreenServiceTest {

    /**
     * The test app's own package; the tests edit its meta-data and signatures through the package
     * manager shadow.
     */
    private static final String PACKAGE = "com.ibimuyu.lockscreen";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Before
    public void unloadPlugins() {
        // The loaded plug-ins are kept for the process, as on a device
        ReflectionHelpers.setStaticField(LockscreenService.class, "mLockInterface", null);
        ReflectionHelpers.setStaticField(LockscreenService.class, "mIconInterface", null);
        // Killed pids are recorded process-wide, so the qiku restart checks must start from a
        // clean record.
        ShadowProcess.clearKilledProcesses();
    }

    private void setChannel(String channel) {
        // Without this call the channel comes out as "common", as the first test expects.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE)
                .applicationInfo.metaData.putString("IBIMUYUCHANNEL", channel);
    }

    private void setSignature(String packageName, Signature signature) {
        // Replaces the whole signature list with one entry, so comparisons see exactly this
        // signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName).signatures = new Signature[] {signature};
    }

    private void installOtherPackage(Signature signature) {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.lockscreen";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.metaData = new Bundle();
        // A channel unlike the app's, so the test can tell whose meta-data was read.
        other.applicationInfo.metaData.putString("IBIMUYUCHANNEL", "other");
        other.signatures = new Signature[] {signature};
        shadowOf(app.getPackageManager()).installPackage(other);
    }

    private LockscreenServiceImpl plugin(LockscreenService service) {
        return (LockscreenServiceImpl) service.getLockscreenInterface();
    }

    private Message message(int what) {
        // Only what matters to the plug-ins, which echo it, e.g. "LockscreenServiceImpl 3" for
        // what 3.
        return Message.obtain(handler, what);
    }

    @Test
    public void initReadsChannelStartsPollingAndInitsDefaultPlugin() {
        LockscreenService service = new LockscreenService();

        assertTrue(service.onInit(app, handler));

        assertEquals("common", FrameworkCfg.getChannel());
        // onInit must have started PollingHelpService by explicit component in the app's own
        // package.
        assertEquals(new ComponentName(PACKAGE, PollingHelpService.class.getName()),
                shadowOf(app).getNextStartedService().getComponent());
        assertSame(LockscreenServiceImpl.class, service.getInterfaceClass());
        assertSame(handler, plugin(service).mHandler);
        assertEquals(PACKAGE, plugin(service).mContext.getPackageName());
    }

    @Test
    public void initLoadsTheChannelsOwnPluginWhenPresent() {
        setChannel("beta");

        LockscreenService service = new LockscreenService();

        assertTrue(service.onInit(app, handler, 0));

        assertSame(com.ibimuyu.lockscreen.beta.LockscreenServiceImpl.class, service.getInterfaceClass());
    }

    @Test
    public void iconAdjustFlagChoosesTheIconPlugin() {
        LockscreenService service = new LockscreenService();

        // This flag selects the icon plug-in, whose calls echo "IconAdjustImpl" and the what.
        assertTrue(service.onInit(app, handler, 0x10000000));

        assertEquals("IconAdjustImpl 7", service.onWrapperCall(message(7)));
    }

    @Test
    public void otherPackageSignedLikeTheAppLendsItsContextAndChannel() {
        setSignature(PACKAGE, new Signature("01"));
        installOtherPackage(new Signature("01"));
        LockscreenService service = new LockscreenService();

        // The fourth argument names the package whose context and channel to use.
        assertTrue(service.onInit(app, handler, 0, "com.other.lockscreen"));

        assertEquals("other", FrameworkCfg.getChannel());
        assertEquals("com.other.lockscreen", plugin(service).mContext.getPackageName());
        assertEquals("com.other.lockscreen", shadowOf(app).getNextStartedService().getComponent().getPackageName());
    }

    @Test
    public void missingOrForeignPackageFallsBackToTheCallersContext() {
        LockscreenService service = new LockscreenService();

        // A package that is not installed is passed over without failing init.
        assertTrue(service.onInit(app, handler, 0, "com.missing.lockscreen"));
        assertEquals(PACKAGE, plugin(service).mContext.getPackageName());

        setSignature(PACKAGE, new Signature("01"));
        installOtherPackage(new Signature("02"));
        // Signatures 01 and 02 differ, so the other package is not used.
        assertTrue(service.onInit(app, handler, 0, "com.other.lockscreen"));
        assertEquals(PACKAGE, plugin(service).mContext.getPackageName());
    }

    @Test
    public void wrapperCallsReachThePluginOnlyAfterInit() {
        LockscreenService service = new LockscreenService();
        // Before onInit there is no plug-in: calls return null and messages go unhandled.
        assertNull(service.onWrapperCall(message(3)));
        assertFalse(service.onWrapperMsg(message(3)));

        service.onInit(app, handler);
        // Drops the polling start made by init, so the next check sees only the one from
        // onWrapperMsg.
        shadowOf(app).clearStartedServices();

        assertEquals("LockscreenServiceImpl 3", service.onWrapperCall(message(3)));
        assertTrue(service.onWrapperMsg(message(3)));
        // A handled wrapper message also starts PollingHelpService again.
        assertEquals(PollingHelpService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void onlyVersionTwoIsSupported() {
        LockscreenService service = new LockscreenService();
        // Only wrapper version 2 passes, older and newer alike are refused, while
        // LockscreenVersion reports 1 as its maximum.
        assertFalse(service.checkVersion(1));
        assertTrue(service.checkVersion(2));
        assertFalse(service.checkVersion(3));
        assertEquals(1, new LockscreenVersion().getMaxWrapperVersion());
    }

    private File updateZip(String dexName) throws IOException {
        // The fixed external path where qiku's update zip is looked for, holding a single dex
        // entry.
        File zip = new File(Environment.getExternalStorageDirectory(), "Android/data/quadetia/lockscreen");
        return Fixtures.write(zip, Fixtures.zip(dexName, "dex"));
    }

    private LockscreenService qikuService() {
        setChannel("qiku");
        LockscreenService service = new LockscreenService();
        service.onInit(app, handler);
        return service;
    }

    @Test
    public void qikuUnzipsANewerUpdateSignedLikeTheAppAndRestarts() throws Exception {
        File update = app.getDir("update", 0);
        // An installed 126.dex sets the bar; the update's 130.dex is newer.
        Fixtures.write(new File(update, "126.dex"), new byte[1]);
        // The app's signature becomes the certificate the update jar was signed with, so the two
        // match.
        setSignature(PACKAGE, new Signature(Fixtures.sign(updateZip("130.dex"))));
        LockscreenService service = qikuService();

        service.onWrapperCall(message(1));
        // Message 1 must not unzip the update; message 5 must unzip the dex into the update folder
        // and kill the process.
        assertFalse(new File(update, "130.dex").exists());

        service.onWrapperCall(message(5));
        assertTrue(new File(update, "130.dex").exists());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void qikuLeavesAnOlderUnsignedOrForeignUpdateAlone() throws Exception {
        LockscreenService service = qikuService();

        // Three updates in turn, each expected to be refused: version 125 signed like the app, an
        // unsigned 130, and a 131 signed with another key; none may be unzipped or restart the
        // process.
        setSignature(PACKAGE, new Signature(Fixtures.sign(updateZip("125.dex"))));
        service.onWrapperCall(message(6));
        updateZip("130.dex");
        service.onWrapperCall(message(6));
        // sign() makes a new key on each call, so this jar's certificate differs from the app's.
        Fixtures.sign(updateZip("131.dex"));
        service.onWrapperCall(message(6));

        assertEquals(0, app.getDir("update", 0).list().length);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void koobeeHandsTheApplicationContextToTheAdSdk() {
        setChannel("koobee");
        LockscreenService service = new LockscreenService();
        service.onInit(app, handler);

        service.onWrapperCall(message(1));

        // The context handed over must be the Application itself, not a wrapper or package
        // context.
        assertSame(app, ServerWork.getInstance().mAppContext);
    }

    @Test
    public void beautifulWeatherInitsTheDefaultPluginAndForwards() {
        BeautifulWeatherLockscreenService service = new BeautifulWeatherLockscreenService();
        // Before onInit this service too returns null for calls.
        assertNull(service.onWrapperCall(message(2)));

        assertTrue(service.onInit(app, handler, 0));
        // setAppTag is static and stores into FrameworkCfg, which the next checks read.
        BeautifulWeatherLockscreenService.setAppTag("tag");

        // This service sets the channel "beautifulweather" instead of reading meta-data's
        // "common".
        assertEquals("beautifulweather", FrameworkCfg.getChannel());
        assertEquals("tag", FrameworkCfg.getAppTag());
        assertEquals("LockscreenServiceImpl 2", service.onWrapperCall(message(2)));
        assertTrue(service.onWrapperMsg(message(2)));
        assertTrue(service.checkVersion(2));
    }
}
