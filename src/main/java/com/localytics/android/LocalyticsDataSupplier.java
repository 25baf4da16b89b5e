package com.localytics.android;

/**
 * define interface between Localytics and Analytics
 */
public interface LocalyticsDataSupplier {
	/**
	 * get game id as string
	 * @return game id
	 */
	String getGameId();
	
	/**
	 * get fenvimex id as string
	 * @return fenvimex id
	 */
	String getFenvimexId();
	
	/**
	 * get phone id as string
	 * @return phone id
	 */
	String getPhoneUniqueId();
	
	/**
	 * get version as string
	 * @return version
	 */
	String getVersion();
}
