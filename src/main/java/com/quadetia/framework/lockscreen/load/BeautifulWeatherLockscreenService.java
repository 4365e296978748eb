/*
 * Loads a lockscreen implementation from a separate dex file and forwards LockscreenInterface
 * calls to it. doInit wraps the host context so that the class loader, resources and package name
 * come from a package context, and it fixes the channel and app tag to "beautifulweather". On the
 * first successful call it loads LockscreenServiceImpl through a DexClassLoader. onInit,
 * onWrapperCall and onWrapperMsg pass calls to that instance, or return false or null while none
 * is loaded.
 */
package com.quadetia.framework.lockscreen.load;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ibimuyu.framework.cfg.FrameworkCfg;
import com.ibimuyu.framework.pub.LoadDexInfo;
import com.ibimuyu.framework.util.ThemeAndDexUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;

@SuppressLint("NewApi")
public class BeautifulWeatherLockscreenService implements LockscreenInterface {
    private static final String TAG = "Load.LockScreenService";
    private MyContext mContext;

    private static final int VERSION = 2;

    private LockscreenInterface mInterface;
    private Class<?> mInterfaceClass;

    /**
     * Every other Context call goes to the base context, so loaded code uses packContext's code
     * and resources but the host for everything else.
     */
    private static class MyContext extends ContextWrapper {

        private Context mPackContext;

        public MyContext(Context base, Context packContext) {
            super(base);
            mPackContext = packContext;
        }

        @Override
        public ClassLoader getClassLoader() {
            return mPackContext.getClassLoader();
        }

        @Override
        public Resources getResources() {
            return mPackContext.getResources();
        }

        @Override
        public String getPackageName() {
            return mPackContext.getPackageName();
        }

    }

    @Override
    public boolean onInit(Context context, Handler handler, int flag) {
        // The same context is passed as both base and package context, so MyContext takes its
        // class loader, resources and name from the host itself.
        return doInit(context, context, flag, handler);
    }

    public boolean doInit(Context context, Context packContext, int flag,
                          Handler handler) {
        mContext = new MyContext(context, packContext);
        log("doInit");

		FrameworkCfg.setChannel("beautifulweather");
        FrameworkCfg.setAppTag("beautifulweather");

        // The load runs at most once per instance on success; a failed load leaves null and is
        // tried again on the next doInit.
        if (mInterface == null) {
            mInterface = loadClass(mContext);
        }
        return mInterface != null ? mInterface.onInit(mContext, handler, flag)
                : false;
    }

    public LockscreenInterface getLockscreenInterface() {
        return mInterface;
    }

    private static final String CLASS_NAME = "com.quadetia.lockscreen.load.LockscreenServiceImpl";

    public final LockscreenInterface loadClass(Context context) {
        LockscreenInterface lockInterface = null;
        try {
            LoadDexInfo loadDexInfo = ThemeAndDexUtils
                    .getLoadDexPath(context);

            // The dex file's parent folder becomes the native library search path, for example a
            // dex at "/a/b/x.dex" gives "/a/b".
            loadDexInfo.dirPath = new File(loadDexInfo.path).getParent();

            FrameworkCfg.setLoadDexInfo(loadDexInfo);

            String dexOutputDirs = FrameworkCfg.getDirGetter()
                    .getDir(context, "dex").getAbsolutePath();

            Log.d(TAG, "loadDexInfo = " + loadDexInfo);

            // The parent loader is context.getClassLoader(), which for MyContext is the package
            // context's loader, so LockscreenInterface resolves through it.
            mInterfaceClass = new DexClassLoader(loadDexInfo.path,
                    dexOutputDirs, loadDexInfo.dirPath, context
                    .getClassLoader()).loadClass(CLASS_NAME);

            Constructor<?> cons = mInterfaceClass.getDeclaredConstructor();
            // The cast succeeds only if the loaded class implements the LockscreenInterface seen
            // by this loader; otherwise ClassCastException is caught below and null is returned.
            lockInterface = (LockscreenInterface) cons.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lockInterface;
    }

    public Class<?> getInterfaceClass() {
        return mInterfaceClass;
    }

    private void log(String... args) {
        StringBuilder sb = new StringBuilder();
        for (String s : args) {
            sb.append(s);
        }
        Log.d(TAG, sb.toString());
    }

    @Override
    public boolean checkVersion(int version) {
        // With VERSION 2 only 2 passes: 1 gives false, 2 gives true, 3 gives false.
        return version > 1 && version <= VERSION;
    }

    @Override
    public Object onWrapperCall(Message msg) {
        log("onWrapperCall");
        return mInterface != null ? mInterface.onWrapperCall(msg)
                : null;
    }

    @Override
    public boolean onWrapperMsg(Message msg) {
        log("onWrapperMsg");
        return mInterface != null ? mInterface.onWrapperMsg(msg) : false;
    }

    public static void setAppTag(String appTag) {
        FrameworkCfg.setAppTag(appTag);
    }
}
