/*
 * Collects device facts (an identifier, model, language code, whole-hour GMT offset, SDK level)
 * and passes them to native code through the native setters, which Initialize calls in one pass.
 * The identifier is the telephony device ID, falling back to the secure ANDROID_ID setting.
 * GetHashedUniqueID keeps the SHA-256 hex of that identifier in a static field once computed.
 * Screen dimensions are stored as a string by SetScreenDimensions and read back by
 * GetScreenDimensions, which returns null until a size has been set.
 */
package com.fenvimex.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.fenvimex.platform.JLogger;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class PhoneUtil
{
	private static String m_szSize;
	private static String m_szHashedID=null;

	/**
	 * Stores the screen dimensions as "<width>x<height>"
	 */
	public static void SetScreenDimensions(int nWidth, int nHeight)
	{
		m_szSize = nWidth + "x" + nHeight;
	}					
	
	/**
	 * Generates unique ID
	 * @return string value
	 */
	public static String GenerateUniqueID(Context cContext)
	{
		String szDeviceID = null;
		
		TelephonyManager cManager = (TelephonyManager) cContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(cManager != null)
		{	
			szDeviceID = cManager.getDeviceId();
		}
	    // A null device ID is treated as no telephony; if ANDROID_ID is also null, null is
	    // returned.
	    if (szDeviceID == null)
	    {	//no telephony
	        szDeviceID = Settings.Secure.getString(cContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	    }
	    return szDeviceID;
	}
	
	/**
	 * Converts the unique id to a SHA-256 hash
	 * @param context application context to extract phone id
	 * @return string value
	 */
	public static String GetHashedUniqueID(Context context)
	{	
		// Computed only once per process; if hashing throws, including when the ID is null, the
		// field stays null and the next call tries again.
		if(m_szHashedID == null)
		{
			String szUID = PhoneUtil.GenerateUniqueID(context);
			try
			{
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				byte[] digest = md.digest(szUID.getBytes("UTF-8"));
				BigInteger bigInt = new BigInteger(1,digest);
				// Signum 1 reads the digest as positive, and toString(16) drops leading zeros, so
				// a digest starting 0x0a yields a string starting with "a" and shorter than 64
				// characters.
				m_szHashedID = bigInt.toString(16);
			}
			catch	(Exception jE)
			{
				JLogger.e("Fenvimex", "PhoneUtil unable to hash!");
			}
		}
		return m_szHashedID;
	}
	
	/**
	 * Gets GMT Diff
	 * @return string value
	 */
	public static String GetGMTDiff()
	{	
		final String GMT_PREFIX = "GMT";
		Calendar cCal = Calendar.getInstance();
		TimeZone cZone = cCal.getTimeZone();
		// The raw offset ignores daylight saving, and integer division truncates, so +5:30
		// (19,800,000 ms) becomes 5, giving "GMT+05:00".
		int offset = cZone.getRawOffset();
		int offsetHrs = offset / 1000 / 60 / 60;
		if(offsetHrs >= 0)
	        return String.format(GMT_PREFIX + "+%02d:00",offsetHrs);	     
		else
		    return String.format(GMT_PREFIX + "-%02d:00",-offsetHrs);
	}	
	

	/**
	 * Gets the device's language
	 * @return string value
	 */
	public static String GetLanguage()
	{			
		Locale cLocale = Locale.getDefault();
		
		// Locale.equals compares language and country, so de_AT matches none of these constants
		// and falls through to "en"; bare Chinese with no country maps to "zh-Hant".
		if(cLocale.equals(Locale.CHINA)||
			cLocale.equals(Locale.SIMPLIFIED_CHINESE))
			return "zh-Hans";
		
		else if(cLocale.equals(Locale.TAIWAN)||
				cLocale.equals(Locale.TRADITIONAL_CHINESE)||
				cLocale.equals(Locale.CHINESE))
			return "zh-Hant";

		else if(cLocale.equals(Locale.JAPAN)||
				cLocale.equals(Locale.JAPANESE))
			return "ja";
		
		else if(cLocale.equals(Locale.CANADA_FRENCH)||
				cLocale.equals(Locale.FRANCE)||
				cLocale.equals(Locale.FRENCH))
			return "fr";
			
		else if(cLocale.equals(Locale.ITALIAN)||
				cLocale.equals(Locale.ITALY))
			return "it";
		
		else if(cLocale.equals(Locale.GERMAN)||
				cLocale.equals(Locale.GERMANY))
			return "de";

		else if(cLocale.equals(Locale.KOREA)||
				cLocale.equals(Locale.KOREAN))
			return "ko";

		else if(cLocale.getISO3Country().equalsIgnoreCase("tha")||
				cLocale.getISO3Language().equalsIgnoreCase("tha"))
			return "th";
		else
			return "en";
	}	
	
	/**
	 * Gets phone model name
	 * @return string value
	 */
	public static String GetModel()
	{
		return android.os.Build.MODEL;
	}
						
	/**
	 * Gets Android version
	 * @return string value
	 */
	public static String GetVersion()
	{	
		return android.os.Build.VERSION.SDK_INT+"";
	}
	
	
	public static String GetScreenDimensions()
	{		
		return m_szSize;
	}
		
	
	public static void Initialize(Activity cActivity)
	{			
		// The raw, unhashed ID is sent here.
		SetPhoneUniqueID(PhoneUtil.GenerateUniqueID(cActivity));
		SetModel(PhoneUtil.GetModel());		
		SetLanguage(PhoneUtil.GetLanguage());		
		SetGMT(PhoneUtil.GetGMTDiff());
		SetOSVersion(PhoneUtil.GetVersion());
		
		// Collect telephony ID
		TelephonyManager cTelManager = (TelephonyManager) cActivity.getSystemService(Context.TELEPHONY_SERVICE);
		if(cTelManager != null)
		{	
			String szTelephonyID = cTelManager.getDeviceId();
			// The device ID may be null and is passed on unchanged.
			SetTelephonyID(szTelephonyID);
		}
	}
	
	public static native void SetPhoneUniqueID(String szPhoneUniqueId);
	public static native void SetModel(String szModel);
	public static native void SetLanguage(String szLanguage);
	public static native void SetGMT(String szGmt);
	public static native void SetOSVersion(String szOsVersion);
	public static native void SetTelephonyID(String szTelephonyId);
}
