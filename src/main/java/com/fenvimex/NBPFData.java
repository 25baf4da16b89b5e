package com.fenvimex;

/**
 * Holds the fenvimex ID and device info received from the platform.
 */
public class NBPFData {
	/**
	 * These fields are written by the NBConnectDelegate callbacks and stay null until the first
	 * callback arrives. They have no synchronization.
	 */
	static public String m_fenvimexID;
	static public String m_deviceInfo;
	
	public static String getFenvimexID(){
		return m_fenvimexID;
	}
	
	public static String getDeviceInfo(){
		return m_deviceInfo;
	}
}
