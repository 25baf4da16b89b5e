/*
 * Routes all four platform callbacks into native code through JNI; a library providing these
 * methods must be loaded before any callback fires, or the call throws UnsatisfiedLinkError.
 */
package com.fenvimex.platform;

import com.fenvimex.platform.api.DeviceAuth;

public class FenvimexPlatformListenerNative implements FenvimexPlatform.Listener {
    @Override
    public native void onConnect(int resultCode, DeviceAuth deviceAuth);
    @Override
    public native void onDashboardOpened();
    @Override
    public native void onDashboardClosed();
    @Override
    public native void onLoggedOut();
}
