package com.ibimuyu.lockscreen.beta;

/** A channel's own lock-screen engine, as a channel "beta" would ship it. */
public class LockscreenServiceImpl extends com.quadetia.lockscreen.load.LockscreenServiceImpl {
}
