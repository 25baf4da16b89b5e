/*
 * Platform event listener shared by every sample activity; each activity installs a new instance
 * on the NBConnect singleton at the start of onCreate. Each callback logs what it received under
 * the Platform tag, and only registration completion does more, reporting the registration reward
 * back to NBConnect.
 */
package com.fenvimex.platform.sample_games;

import android.view.View;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.data.NBConnectEventListener;

public class NBConnectDelegate implements
		NBConnectEventListener {

	@Override
	public void onReceiveDeviceInfo(String szDeviceInfo) {
		JLogger.d("Platform", "NBConnectDelegate.onReceiveDeviceInfo = "
				+ szDeviceInfo);
	}

	@Override
	public void onReceiveFenvimexId(String szFenvimexId) {
		JLogger.d("Platform", "NBConnectDelegate.onReceiveFenvimexId = "
				+ szFenvimexId);
	}

	@Override
	public void onPlayerLoggedOutWithNewFenvimexId(String szFenvimexId) {
		JLogger.d("Platform",
				"NBConnectDelegate.onPlayerLoggedOutWithNewFenvimexId = " + szFenvimexId);
	}

	@Override
	public void onDashboardOpened(final View fenvimexPlatformRootView) {
		JLogger.d("Platform", "NBConnectDelegate.onDashboardOpened");
	}

	@Override
	public void onDashboardClosed(final View fenvimexPlatformRootView) {
		JLogger.d("Platform", "NBConnectDelegate.onDashboardClosed");
	}

	@Override
	public void onRegistrationCompleted() {
		JLogger.d("Platform", "NBConnectDelegate.onRegistrationCompleted");
		// This calls back into the same singleton that delivered the event, acknowledging that the
		// registration reward has been given.
		NBConnect.getInstance().giveRegistrationRewardSuccess();
	}

}
