package com.fenvimex;

import android.view.View;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.data.NBConnectEventListener;
import com.fenvimex.samuraiempire.ad.MetapsInterface;

/**
 * Delegate listener for the Fenvimex Connect SDK. Can be used for setting callbacks.
 */
public class NBConnectDelegate implements NBConnectEventListener{

    /**
     * getting device Info.
     */
	@Override
	public void onReceiveDeviceInfo(String szDeviceInfo) {
		JLogger.d("NBL", "NBConnectDelegate.onReceiveDeviceInfo:" + szDeviceInfo);
		NBPFData.m_deviceInfo = szDeviceInfo;
	}
	
	/**
	 * getting fenvimex ID.
	 */
	@Override
	public void onReceiveFenvimexId(String szFenvimexId) {
		JLogger.d("NBL", "NBConnectDelegate.onReceiveFenvimexId:" + szFenvimexId);
		// The Metaps end-user ID follows the fenvimex ID and is set after NBPFData, so both hold the
		// same value.
		NBPFData.m_fenvimexID = szFenvimexId;
    	MetapsInterface.getInstance().setEndUserId(szFenvimexId);
	}
	
	/**
	 * getting fenvimex ID after fenvimex ID change.
	 */
	@Override
	public void onPlayerLoggedOutWithNewFenvimexId(String szFenvimexId) {
		JLogger.d("NBL", "NBConnectDelegate.onPlayerLoggedOutWithNewFenvimexId" + szFenvimexId);
		NBPFData.m_fenvimexID = szFenvimexId;
		// The native callback runs only after m_fenvimexID already holds the new ID. Metaps is
		// updated after the native call returns.
		LoginedOtherAccount();
		MetapsInterface.getInstance().setEndUserId(szFenvimexId);
		
	}
	
	/**
	 * dashboard opened callback.
	 */
	@Override
	public void onDashboardOpened(View fenvimexPlatformRootView) {
		JLogger.d("NBL", "NBConnectDelegate.onDashboardOpened");
	}
	
	/**
	 * dashboard closed callback.
	 */
	@Override
	public void onDashboardClosed(View fenvimexPlatformRootView) {
		JLogger.d("NBL", "NBConnectDelegate.onDashboardClosed");
	}	

	/**
	 * registeration is complited callback.
	 */
	@Override
	public void onRegistrationCompleted() 
	{
		JLogger.d("NBL", "NBConnectDelegate.onRegistrationCompleted");
		// The reward is requested on every completion callback, with no guard here against
		// repeats.
		NBConnect.getInstance().giveRegistrationReward();
	}
	
	/**
	 * This is implemented in native code. The library must be loaded before a logout callback
	 * arrives, or the call throws UnsatisfiedLinkError.
	 */
	public static native void LoginedOtherAccount();

}
