/*
 * Runs a live wallpaper by handing its service lifecycle and every engine callback to
 * WallpaperSDK. onCreate reads the channel from this package's manifest metadata, prepares the dex
 * class loader, starts the SDK with that channel, and then registers a receiver for the
 * wallpaper-changed broadcast. The receiver posts the new path to a Handler created in onCreate,
 * and that Handler calls changeWallpaper, so applying the wallpaper happens on that Handler's
 * thread rather than inside onReceive. onDestroy unregisters the receiver before shutting the SDK
 * down.
 */
package com.quadetia.framework.live_wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.ibimuyu.framework.cfg.FrameworkCfg;
import com.ibimuyu.framework.util.LogEx;

public class WallpaperServiceImpl extends WallpaperService {

    private static final String TAG = "WallpaperServiceImpl";

    private Handler mHandler = null;

    /**
     * Stores the "IBIMUYUCHANNEL" manifest metadata string as the framework channel; any failure,
     * including a package without a metaData bundle, is swallowed and leaves the previous channel
     * in place.
     */
    private void checkChannel(){
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            FrameworkCfg.setChannel(appInfo.metaData.getString("IBIMUYUCHANNEL"));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        checkChannel();
        LogEx.getInstance().d(TAG, "onCreate()++");

        checkChannel();

        WallpaperSDK.checkDexClassLoader(
                getApplicationContext(), "serviceDex");

        // The channel passed here is whatever checkChannel managed to store, or the earlier value
        // if the metadata lookup failed.
        WallpaperSDK.onCreate(FrameworkCfg.getChannel(), this);

        // The no-argument Handler binds to the looper of the thread running onCreate; message what
        // 0 carries the wallpaper path in obj.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // change wallpaper
                if (msg.what == 0) {
                    String path = (String) msg.obj;
                    // isBoot is false here, so a successful apply also notifies
                    // WallpaperSDK.onChangeWallpaper.
                    changeWallpaper(WallpaperServiceImpl.this, path, false);

                }
                super.handleMessage(msg);
            }
        };// end new Handler(){...}

        // 注册广播接收者
        mWallpaperChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String path = intent
                        .getStringExtra(WallpaperInterface.WALLPAPER_PATH_EXTRA);
                // A missing or empty path extra is ignored, and no message is posted.
                if (path != null && path.length() > 0) {
                    // Dropping any still-queued change first means a quick pair of broadcasts A
                    // then B applies only B, if A has not been handled yet.
                    mHandler.removeMessages(0);
                    Message msg = mHandler.obtainMessage(0, path);
                    mHandler.sendMessage(msg);
                }
            }
        };
        IntentFilter filter = new IntentFilter(WallpaperInterface.WALLPAPER_CHANGED_ACTION);
        registerReceiver(mWallpaperChangedReceiver, filter);

        LogEx.getInstance().d(TAG, "onCreate()--");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogEx.getInstance().d(TAG, "onDestroy()++");

        // The null check and reset make a second onDestroy skip unregisterReceiver, which throws
        // IllegalArgumentException for a receiver that is not registered.
        if (mWallpaperChangedReceiver != null) {
            unregisterReceiver(mWallpaperChangedReceiver);
            mWallpaperChangedReceiver = null;
        }

        WallpaperSDK.onDestroy();

        LogEx.getInstance().d(TAG, "onDestroy()++");
    }

    @Override
    public Engine onCreateEngine() {
        LogEx.getInstance().d(TAG, "onCreateEngine()");
        // A new engine is made on every call, so one service can serve several engines at once.
        return new WallpaperEngine();
    }

    private BroadcastReceiver mWallpaperChangedReceiver = null;

    /**
     * @method description: change the wallpaper.
     * @param context 当前上下文
     * @param path user's selected wallpaper
     * @return void
     */
    public static void changeWallpaper(Context context, String path, boolean isBoot) {
        if (path != null && path.length() > 0) {
            LogEx.getInstance().d(TAG,"changeWallpaper(), used livewallpaper path=" + path);
            long startMs = System.currentTimeMillis();
            // onChangeWallpaper runs only when applyWallpaper returns true and isBoot is false;
            // its exceptions are swallowed so the timing below is still logged.
            if (WallpaperSDK.applyWallpaper(context, path) && !isBoot) {
                try {
                    WallpaperSDK.onChangeWallpaper();
                } catch (Exception e) {
                }
            } else {
                LogEx.getInstance().e(TAG,"changeWallpaper(), applyWallpaper() return false!");
            }
            // Elapsed wall-clock time; for example a start of 1000 ms and an end of 1045 ms logs
            // 45 ms.
            long timeused = (System.currentTimeMillis() - startMs);
            LogEx.getInstance().d(TAG,"changeWallpaper(), change wallpaper need " + timeused + " ms");

        } else {
            LogEx.getInstance().e(TAG, "changeWallpaper(), path is null!");
        }
    }

    /**
     * Each engine calls WallpaperSDK through the class itself, not through a per-engine object, so
     * no call here says which engine it came from.
     */
    public class WallpaperEngine extends Engine {

        public WallpaperEngine() {
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            WallpaperSDK.onCreate_Engine(surfaceHolder);

            // Engine touch events are off by default; without this, onTouchEvent below is never
            // called.
            setTouchEventsEnabled(true);
            LogEx.getInstance().d(TAG, "WallpaperEngine.onCreate()");
        }

        @Override
        public void onDestroy() {
            WallpaperSDK.onDestroy_Engine();
            LogEx.getInstance().d(TAG, "WallpaperEngine.onDestroy()");
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            WallpaperSDK.onVisibilityChanged(visible);
            LogEx.getInstance().d(TAG, "WallpaperEngine.onVisibilityChanged(), visible=" + visible);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep, int xPixelOffset,
                                     int yPixelOffset) {
            WallpaperSDK.onOffsetsChanged(xOffset, yOffset, xOffsetStep,
                    yOffsetStep, xPixelOffset, yPixelOffset);

            LogEx.getInstance().d(TAG,"WallpaperEngine.onOffsetsChanged()");
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            WallpaperSDK.onSurfaceChanged(holder, format, width, height);
            LogEx.getInstance().d(TAG, "WallpaperEngine.onSurfaceChanged()");
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            WallpaperSDK.onSurfaceCreated(holder);
            LogEx.getInstance().d(TAG, "WallpaperEngine.onSurfaceCreated()");
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            WallpaperSDK.onSurfaceDestroyed(holder);
            LogEx.getInstance().d(TAG, "WallpaperEngine.onSurfaceDestroyed()");
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            WallpaperSDK.onSurfaceRedrawNeeded(holder);
            LogEx.getInstance().d(TAG, "WallpaperEngine.onSurfaceRedrawNeeded()");
        }

        @Override
        public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
            WallpaperSDK.onDesiredSizeChanged(desiredWidth, desiredHeight);
            LogEx.getInstance().d(TAG, "WallpaperEngine.onDesiredSizeChanged()");
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            WallpaperSDK.onTouchEvent(event);
            LogEx.getInstance().d(TAG, "WallpaperEngine.onTouchEvent()");
        }

    }// end. class WallpaperEngine

}// end. class WallpaperServiceImpl
