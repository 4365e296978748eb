package com.quadetia.icon;

import com.quadetia.lockscreen.load.LockscreenServiceImpl;

/**
 * Stand-in for the icon-adjust engine: it behaves as the lock-screen stand-in
 * and answers wrapper calls under its own name.
 */
public class IconAdjustImpl extends LockscreenServiceImpl {
}
