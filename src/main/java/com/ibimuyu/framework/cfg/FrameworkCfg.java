/*
 * Holds process-wide framework settings in static fields: the channel, the app tag, the load-dex
 * info and one shared folder getter. Each setter overwrites with no checks, so the last caller
 * wins, and every reader shares the same values.
 */
package com.ibimuyu.framework.cfg;

import com.ibimuyu.framework.dirgetter.DefDirGetter;
import com.ibimuyu.framework.pub.LoadDexInfo;

public class FrameworkCfg {

	private static String sChannel;
	private static String sAppTag;
	private static LoadDexInfo sLoadDexInfo;
	private static DefDirGetter sDirGetter = new DefDirGetter();

	public static void setChannel(String channel) {
		sChannel = channel;
	}

	public static String getChannel() {
		return sChannel;
	}

	public static void setAppTag(String appTag) {
		sAppTag = appTag;
	}

	public static String getAppTag() {
		return sAppTag;
	}

	public static void setLoadDexInfo(LoadDexInfo loadDexInfo) {
		sLoadDexInfo = loadDexInfo;
	}

	public static DefDirGetter getDirGetter() {
		return sDirGetter;
	}
}
