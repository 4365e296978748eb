/*
 * Holds one getter that returns the constant version number 1 to callers.
 */
package com.quadetia.framework.lockscreen.load;

public class LockscreenVersion {
	
	// 当前LockScreen模块的版本对外提供的最高版本号
	public int getMaxWrapperVersion(){
		return 1;
	}

}
