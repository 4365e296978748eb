/*
 * Loads a lockscreen implementation and an icon-adjust implementation from a dex file, and
 * forwards LockscreenInterface calls to one of them. A flag bit in doInit picks which one. onInit
 * may use a companion package's context when its signature matches the host's. doInit reads the
 * channel from that package's metadata, starts the polling helper, and loads the classes into
 * static fields shared by all instances. onWrapperCall forwards the message, restarts polling, may
 * start ads for one channel, and for one channel may install a newer signed update zip from
 * external storage and then end the process.
 */
package com.quadetia.framework.lockscreen.load;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ibimuyu.framework.cfg.FrameworkCfg;
import com.ibimuyu.framework.pub.LoadDexInfo;
import com.ibimuyu.framework.util.FileUtil;
import com.ibimuyu.framework.util.LogEx;
import com.ibimuyu.framework.util.ThemeAndDexUtils;
import com.main.svr.ServerWork;
import com.quadetia.framework.pollinghelper.PollingHelpService;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;

@SuppressWarnings("unused")
public class LockscreenService implements LockscreenInterface {
    private static final String TAG = "Load.LockScreenService";

    /**
     * Default implementation, used when no channel-specific class can be loaded.
     */
    private static final String LOCK_CLASS_NAME = "com.quadetia.lockscreen.load.LockscreenServiceImpl";
    private static final String ICON_CLASS_NAME = "com.quadetia.icon.IconAdjustImpl";
    /**
     * When this bit is set, the icon implementation is chosen: flag 0x10000001 selects icon, and
     * flag 0x00000001 selects lockscreen.
     */
    private static final int FLAG_ICON_ADJUST = 0x10000000;

    private MyContext mContext;

    private static final int VERSION = 2;

    /**
     * The loaded class and instances are static, so every LockscreenService in the process shares
     * them once loaded.
     */
    private static Class<?> mLockInterfaceClass;
    private static LockscreenInterface mLockInterface = null;
    private static LockscreenInterface mIconInterface = null;

    /**
     * Per-instance choice between the shared lockscreen and icon instances, set by doInit; calls
     * return null or false while it is null.
     */
    private LockscreenInterface mInterface = null;
    
    /**
     * Package whose signature, code and metadata are used; the onInit overload with packName
     * replaces it.
     */
    private String mPackName = "com.ibimuyu.lockscreen";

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
        // Defaults to trying the companion package context.
        return onInit(context, handler, flag, true);
    }

    public boolean onInit(Context context, Handler handler) {
        return onInit(context, handler, 0);
    }
    
    
    public boolean onInit(Context context, Handler handler, int flag, String packName) {
        mPackName = packName;
        return onInit(context, handler, flag, true);
    }
    
    public boolean onInit(Context context, Handler handler, int flag, boolean loadUsePackContext) {
        log("onCreate");
        Context packContext = context;
        // checkSignatures returns SIGNATURE_MATCH only when both packages exist and share
        // signatures, so an absent companion package leaves the host context in use.
        if (loadUsePackContext && context.getPackageManager().checkSignatures(
                context.getPackageName(), mPackName) == PackageManager.SIGNATURE_MATCH) {
            try {
                // CONTEXT_INCLUDE_CODE gives the package context a class loader for that package's
                // code; if the package is not found the host context is used.
                packContext = context.createPackageContext(mPackName,
                        Context.CONTEXT_INCLUDE_CODE
                                | Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                packContext = context;
                e.printStackTrace();
            }
        }
        return doInit(context, packContext, flag, handler);
    }

    public boolean doInit(Context context, Context packContext, int flag, Handler handler) {
        mContext = new MyContext(context, packContext);
        log("doInit");
        
        try {
            // The metadata is read from mPackName, not the host; any failure leaves the channel
            // unchanged.
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mPackName, PackageManager.GET_META_DATA);
            FrameworkCfg.setChannel(appInfo.metaData.getString("IBIMUYUCHANNEL"));
        } catch (Exception ex) {
        }
        
        PollingHelpService.startService(context, mPackName);

        // Because the fields are static, a later instance skips loading; if the icon class never
        // loads, every doInit calls loadClass again.
        if (mLockInterface == null || mIconInterface == null) {
            loadClass(mContext);
        }

        if ((flag & FLAG_ICON_ADJUST) != 0) {
            mInterface = mIconInterface;
        } else {
            mInterface = mLockInterface;
        }

        return mInterface != null ? mInterface.onInit(mContext, handler, flag)
                : false;
    }

    public LockscreenInterface getLockscreenInterface() {
        return mLockInterface;
    }

    /**
     * Fills the static fields and returns the lockscreen instance, which is the earlier one if
     * this attempt fails before assigning it.
     */
    public static final LockscreenInterface loadClass(Context context) {
        try {
            LoadDexInfo loadDexInfo = ThemeAndDexUtils
                    .getLoadDexPath(context);

            loadDexInfo.dirPath = new File(loadDexInfo.path).getParent();

            FrameworkCfg.setLoadDexInfo(loadDexInfo);

            String dexOutputDirs = FrameworkCfg.getDirGetter()
                    .getDir(context, "dex").getAbsolutePath();

            Log.e(TAG, "loadDexInfo = " + loadDexInfo);
            
            // For this one channel the optimized dex output goes to an app-tag folder under a
            // system directory instead of the app's dex folder.
            if ("GioneeMagazineLockscreen".equals(FrameworkCfg.getChannel())) {
                File dir = new File("/data/misc/gionee_system/" + FrameworkCfg.getAppTag());
                FileUtil.mkdirs(dir);
                dexOutputDirs = dir.getAbsolutePath();
            }

            DexClassLoader dexClassLoader = null;
            try {
                dexClassLoader = new DexClassLoader(loadDexInfo.path,
                        dexOutputDirs, loadDexInfo.dirPath, context
                                .getClassLoader());
            } catch (Exception ex) {
                if ("GioneeMagazineLockscreen".equals(FrameworkCfg.getChannel())) {
                    dexOutputDirs = FrameworkCfg.getDirGetter()
                            .getDir(context, "dex").getAbsolutePath();
                    dexClassLoader = new DexClassLoader(loadDexInfo.path,
                            dexOutputDirs, loadDexInfo.dirPath, context
                            .getClassLoader());
                }
            }
            
            try {
                // The class name comes from the channel: "qiku" gives
                // "com.ibimuyu.lockscreen.qiku.LockscreenServiceImpl"; a null channel gives a
                // "null" segment, which fails to load and falls back to the default.
                String className = "com.ibimuyu.lockscreen." + FrameworkCfg.getChannel() + ".LockscreenServiceImpl";
                mLockInterfaceClass = dexClassLoader
                        .loadClass(className);
                Constructor<?> cons = mLockInterfaceClass.getDeclaredConstructor();
                mLockInterface = (LockscreenInterface) cons.newInstance();
            } catch (Exception ex) {
                LogEx.getInstance().i("No " + FrameworkCfg.getChannel() + ".LockscreenServiceImpl,Now load default LockscreenServiceImpl");
                mLockInterfaceClass = dexClassLoader
                        .loadClass(LOCK_CLASS_NAME);
                Constructor<?> cons = mLockInterfaceClass.getDeclaredConstructor();
                mLockInterface = (LockscreenInterface) cons.newInstance();
            }

            // The icon load has its own catch, on Throwable, so a missing icon class or a linkage
            // error does not discard the lockscreen instance already loaded.
            try {
                Class<?> cls = dexClassLoader.loadClass(ICON_CLASS_NAME);
                Constructor<?> cons = cls.getDeclaredConstructor();
                mIconInterface = (LockscreenInterface) cons.newInstance();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mLockInterface;
    }

    public Class<?> getInterfaceClass() {
        return mLockInterfaceClass;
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
        return version > 1 && version <= VERSION;
    }

    @Override
    public Object onWrapperCall(Message msg) {
        log("onWrapperCall,msg=" + msg);
        Object result = null;
        if (mInterface != null) {
            result = mInterface.onWrapperCall(msg);

            // The polling helper is started again on every forwarded call, not only in doInit.
            PollingHelpService.startService(mContext, mPackName);

            if ("koobee".equals(FrameworkCfg.getChannel())) {
                startAdThread(mContext);
            }
            // 检查外部存储卡 Android/data/quadetia/lockscreen 更新文件,
            // 版本较新且与本应用签名相同时解压到update目录并重启进程
            try {
                // Runs only for message codes 5 or 6 on the "qiku" channel, and only when the
                // external update file exists.
                if ((msg.what == 5 || msg.what == 6) && "qiku".equals(FrameworkCfg.getChannel())) {
                    String dataDirPath = Environment.getExternalStorageDirectory()
                            .getAbsolutePath()
                            + File.separator
                            + "Android"
                            + File.separator
                            + "data" + File.separator + "quadetia";
                    String updatePath = dataDirPath + "/lockscreen";
                    File file = new File(updatePath);
                    if(file.exists()) {
                        LoadDexInfo loadDexInfo = ThemeAndDexUtils
                                 .getMaxUpdateDex(mContext);
                        // 125 is the version to beat when getMaxUpdateDex returns null; a
                        // non-numeric version makes parseInt throw, and the outer catch skips the
                        // update.
                        int lastVersion = 125;
                        if (loadDexInfo != null) {
                            lastVersion = Integer.parseInt(loadDexInfo.version);
                        }
                        int updateFileVersion = FileUtil.getDexVersionFromZip(file);
                        LogEx.getInstance().e(TAG,
                                "updateFileVersion =" + updateFileVersion
                                        + "lastVersion =" + lastVersion);
                        // Only a strictly newer zip is installed: 130 against 125 unpacks, and 125
                        // against 125 does nothing.
                        if (updateFileVersion > lastVersion) {
                            // The zip is checked against the signatures of the package that
                            // mContext reports, which is the package context's package, not
                            // necessarily the host's.
                            boolean success = FileUtil.unzipSignedFile(file, FrameworkCfg.getDirGetter()
                                    .getDir(mContext, "update"), mContext.getPackageManager().getPackageInfo(
                                    mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures);
                            if (success) {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                                // After a successful unpack the current process is killed, so this
                                // call does not return normally in that case.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public boolean onWrapperMsg(Message msg) {
        log("onWrapperMsg,msg=" + msg);
        return mInterface != null ? mInterface.onWrapperMsg(msg) : false;
    }

    public static void setAppTag(String appTag) {
        FrameworkCfg.setAppTag(appTag);

    }

    public static void setChannel(String channel) {
        FrameworkCfg.setChannel(channel);
    }
    
    /**
     * Only hands the application context to the ServerWork singleton; any Throwable, such as a
     * missing class, is swallowed.
     */
    private void startAdThread(Context context) {
        try {
            context = context.getApplicationContext();
            ServerWork.getInstance().setAppContext(context);
        } catch (Throwable ex) {
        }
    }

}
