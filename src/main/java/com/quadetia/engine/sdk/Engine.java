/*
 * Loads an engine implementation from a separately located dex file and forwards lifecycle and
 * view-loading calls to it through EngineInterface. The first construction reads the channel from
 * the app's manifest meta-data, falling back to "common". It then resolves the dex location,
 * builds a DexClassLoader and caches the loaded class's no-argument constructor in a static field,
 * which every later Engine reuses. Each Engine creates its own instance and calls onCreate with
 * the context and channel, so the other methods assume construction has already run.
 */
package com.quadetia.engine.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;

import com.ibimuyu.framework.cfg.FrameworkCfg;
import com.ibimuyu.framework.dirgetter.DefDirGetter;
import com.ibimuyu.framework.pub.LoadDexInfo;
import com.ibimuyu.framework.util.ThemeAndDexUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;

public class Engine{
	
	/**
	 * Static, so the dex lookup and class load run only while it is still null, and every instance
	 * in the process shares the result.
	 */
	private static Constructor<?> mEngineConstructor;
	/**
	 * Per-instance engine created from the cached constructor; each public method delegates to it.
	 */
	private EngineInterface mEngineSDK;
	
	public Engine(Context context) {
		if(mEngineConstructor == null){
			try {
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				// If the meta-data key is absent, getString returns null and the check below
				// substitutes "common"; if metaData itself is null, the exception is swallowed and
				// the channel keeps its earlier value.
				FrameworkCfg.setChannel(appInfo.metaData.getString("IBIMUYUCHANNEL"));
				if(FrameworkCfg.getChannel() == null){
					FrameworkCfg.setChannel("common");
				}
			} catch (Exception e) {
			}
			try {
		        String outputDir = "engineDex";
		        LoadDexInfo loadDexInfo = ThemeAndDexUtils.getLoadDexPath(context, "");
		        // dirPath is the dex file's parent directory, e.g. a path of /x/y/a.dex gives
		        // /x/y.
		        loadDexInfo.dirPath = new File(loadDexInfo.path).getParent();
		    	FrameworkCfg.setLoadDexInfo(loadDexInfo);
	            
	            // Optimized dex must not be written to external storage
	            String dexOutputDirs = FrameworkCfg.getDirGetter().getDir(context, outputDir).getAbsolutePath();
				if(dexOutputDirs.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())){
			        dexOutputDirs = new DefDirGetter().getDir(context, outputDir).getAbsolutePath();
				}
	            // Arguments are the dex path, the optimized output directory, the native library
	            // path (the dex's directory) and the app's class loader as parent, so
	            // EngineInterface resolves to the app's copy and the cast below matches.
	            DexClassLoader dexClassLoader = new DexClassLoader(loadDexInfo.path, dexOutputDirs, loadDexInfo.dirPath, context.getClassLoader());
	            Class<?> engineClass = dexClassLoader.loadClass("com.quadetia.engine.sdk.EngineSDK");
	            
	            mEngineConstructor = engineClass.getDeclaredConstructor();
	        } catch (Exception e) {
	        }
		}
		try {
			mEngineSDK = (EngineInterface) mEngineConstructor.newInstance();
		} catch (Exception e) {
		}
		// The channel passed is whatever FrameworkCfg holds after the first construction's lookup.
		mEngineSDK.onCreate(context, FrameworkCfg.getChannel());
	}

	public void onDestroy() {
		mEngineSDK.onDestroy();
	}

	public View loadView(String path) {
		return mEngineSDK.loadView(path);
	}

	public void onResume() {
		mEngineSDK.onResume();
	}

	public void onPause() {
		mEngineSDK.onPause();
	}
}
