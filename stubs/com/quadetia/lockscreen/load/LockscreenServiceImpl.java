package com.quadetia.lockscreen.load;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.quadetia.framework.lockscreen.load.LockscreenInterface;

/**
 * Stand-in for the lock-screen engine that the framework loads by name. It keeps
 * what the host hands it and answers each wrapper call with who took which message.
 */
public class LockscreenServiceImpl implements LockscreenInterface {

	public Context mContext;
	public Handler mHandler;

	@Override
	public boolean onInit(Context context, Handler handler, int flag) {
		mContext = context;
		mHandler = handler;
		return true;
	}

	@Override
	public Object onWrapperCall(Message msg) {
		return getClass().getSimpleName() + " " + msg.what;
	}

	@Override
	public boolean onWrapperMsg(Message msg) {
		return true;
	}

	@Override
	public boolean checkVersion(int version) {
		return true;
	}
}
