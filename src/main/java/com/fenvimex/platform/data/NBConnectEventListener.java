/*
 * Callbacks NBConnect delivers to the game. After a successful login the device info arrives
 * before the id, both on the login worker thread.
 */
package com.fenvimex.platform.data;

import android.view.View;

/**
 * Platform events for the game.
 */
public interface NBConnectEventListener {
	public void onReceiveDeviceInfo(String szDeviceInfo);

	public void onReceiveFenvimexId(String szFenvimexId);

	public void onPlayerLoggedOutWithNewFenvimexId(String szFenvimexId);

	public void onDashboardOpened(View fenvimexPlatformRootView);

	public void onDashboardClosed(View fenvimexPlatformRootView);

	public void onRegistrationCompleted();
}
