/*
 * Contract that the host lockscreen services implement and forward to an instance loaded from dex,
 * passing context, handler and messages.
 */
package com.quadetia.framework.lockscreen.load;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * 宿主中的LockscreenService与动态加载的实现类交互的接口:
 * <p>
 * 1, onInit 2, onWrapperCall 3, onWrapperMsg 4, checkVersion
 */
public interface LockscreenInterface {

    public boolean onInit(Context context, Handler handler, int flag);

    public Object onWrapperCall(Message msg);

    public boolean onWrapperMsg(Message msg);

    public boolean checkVersion(int version);

}
