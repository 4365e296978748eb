package com.ibimuyu.framework.dirgetter;

import android.content.Context;

import java.io.File;

public class DefDirGetter {

	/**
	 * The app's private folder of that name, made if missing.
	 */
	public File getDir(Context context, String name) {
		return context.getDir(name, Context.MODE_PRIVATE);
	}
}
