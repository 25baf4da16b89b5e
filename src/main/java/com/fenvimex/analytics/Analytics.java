package com.fenvimex.analytics;

import android.content.Context;

import com.localytics.android.LocalyticsDataSupplier;
import com.localytics.android.LocalyticsSession;
import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.data.NBDeviceAuth;

import java.util.HashMap;

/**
 * The Analytics class wraps the {@link LocalyticsSession} class to manage analytical data tracking.<br>
 * For proper usage of it, {@link #setGameId(String)} and {@link #setFenvimexId(String)} methods should be called before starting the session.
 */
public final class Analytics implements LocalyticsDataSupplier
{
	/** An instance of the Analytics */
	private static Analytics s_cInstance = null;
	/** Object for synchronization */
	private static final Object s_cSyncLock = new Object();
	/** represents state of analytics */
	private static boolean s_bActive = false;
	/** game id */
	private String m_nGameId = null;
	/** Fenvimex id */
	private String m_nFenvimexId = null;
	/** Unique ID of the device */
	private String m_strUniqueId = null;
	/** App version */
	private String m_strVersion = null;
	/** An instance of the LocalyticsSession */
	private LocalyticsSession m_cSession = null;
	
	/** Map for storing attributes */
	private final HashMap<String, String> m_cAttributesMap = new HashMap<String, String>();
	
	private Analytics(){
		super();
	}
	
	/**
	 * Set the game id.
	 * @param nGameId the game id.
	 */
	public static void setGameId(String nGameId)
	{
		// getInstance creates the instance on demand, so the IDs can be set before startSession.
		final Analytics cAnalytics = Analytics.getInstance();
		if(cAnalytics != null)
		{
			cAnalytics.m_nGameId = nGameId;
			// String.valueOf turns null into "null", so the map never holds a null value.
			// registerEvent still skips events while m_nGameId is null.
			cAnalytics.m_cAttributesMap.put("ID", String.valueOf(cAnalytics.m_nGameId));
		}
	}
	
	/**
	 * Set the fenvimex id.
	 * @param nFenvimexId the fenvimex id.
	 */
	public static void setFenvimexId(String nFenvimexId)
	{
		final Analytics cAnalytics = Analytics.getInstance();
		if(cAnalytics != null)
		{
			cAnalytics.m_nFenvimexId= nFenvimexId;
			cAnalytics.m_cAttributesMap.put("cid", String.valueOf(cAnalytics.m_nFenvimexId));
		}
	}
	
	/**
	 * Create, open and upload a new session.<br>
	 * Provide the <code>activity</code>, <code>strAppKey</code>, <code>strApiUrl</code>, 
	 * <code>strContentFileName</code> and <code>strVersion</code>.
	 * 
	 * @param cActivity the activity
	 * @param strAppKey Localytics application key
	 * @param strApiUrl URL address of server to which session uploads the analytical data.
	 * @param strContentFileName filename, where session stores analytical data.
	 * @param strVersion application version string
	 */
	public static void startSession(final Context cActivity, final String strAppKey, final String strApiUrl, final String strContentFileName, final String strVersion)
	{		
		// A session is created only when both a unique ID and a version exist. Otherwise no
		// session exists, and every other session method does nothing.
		final String strUniqueId = NBDeviceAuth.GenerateUniqueID(cActivity);
		if(strUniqueId != null && strVersion != null)
		{
			final Analytics cAnalytics = Analytics.getInstance();

			synchronized(s_cSyncLock)
			{
				final LocalyticsSession cSession;
				try
				{
					// These are set before the constructor, so they are in place when this object
					// is handed over as the LocalyticsDataSupplier.
					cAnalytics.m_strUniqueId = strUniqueId;
					cAnalytics.m_strVersion = strVersion;
					cAnalytics.m_cSession = new LocalyticsSession(cActivity, strAppKey, cAnalytics, strApiUrl, strContentFileName);
					cSession = cAnalytics.m_cSession;
				}
				catch(final Throwable e)
				{
					// If construction fails, s_bActive and m_cSession keep their old values, but
					// the ID and version set above remain.
					JLogger.e( "Analytics", "Analytics.startSession: failed to create analytics");
					return;
				}
				if(cSession != null)
				{
					// The session is marked active before it is opened and uploaded, all under the
					// lock.
					s_bActive = true;
					cSession.open();
					cSession.upload();
				}
			}
		}
		else
		{
			JLogger.i( "Analytics", "Analytics.startSession: failed to create analytics");
		}

	}
	
	/**
	 * Resume the session
	 */
	public static void resumeSession()
	{
		synchronized(s_cSyncLock)
		{
			// This only reopens an existing session. After destroySession it does nothing until
			// startSession runs again.
			final LocalyticsSession cSession = getSession();
			if(cSession != null)
			{
				s_bActive = true;
				cSession.open();
			}
		}
	}
	
	/**
	 * Pause the session
	 */
	public static void pauseSession()
	{
		synchronized(s_cSyncLock)
		{
			final LocalyticsSession cSession = getSession();
			if(cSession != null)
			{
				cSession.close();
				cSession.upload();
			}
			// The flag is cleared even when no session exists, so registerEvent stops tagging
			// either way.
			s_bActive = false;
		}
	}
	
	/**
	 * Stop the session
	 */
	public static void stopSession()
	{
		synchronized(s_cSyncLock)
		{
			final LocalyticsSession cSession = getSession();
			if(cSession != null)
			{
				cSession.close();
				cSession.upload();
			}
			s_bActive = false;
		}
	}
	
	/**
	 * Destroy the session
	 */
	public static void destroySession()
	{

		synchronized(s_cSyncLock)
		{
			// The session is dropped without being closed or uploaded. Call stopSession first if
			// pending data must be sent.
			s_bActive = false;
			final Analytics cAnalytics = Analytics.getInstance();
			if(cAnalytics != null)
			{
				cAnalytics.m_cSession = null;
			}
		}
	}
	
	/**
	 * Register the given event with the current attributes, if the session is active
	 * and the game id and fenvimex id are set.
	 * @param strEvent Name of the event
	 */
	public static void registerEvent(final String strEvent)
	{
		synchronized(s_cSyncLock)
		{
			// Events are dropped silently, not queued, while inactive or while either ID is unset.
			if(s_bActive)
			{
				final Analytics cAnalytics = Analytics.getInstance();
				if(cAnalytics != null && strEvent != null && cAnalytics.m_nGameId != null && cAnalytics.m_nFenvimexId != null)
				{
					final LocalyticsSession cSession = cAnalytics.m_cSession;
					if(cSession != null)
					{
						try 
						{
							// The whole attribute map is sent, holding "ID" and "cid" once both
							// setters have run.
							cSession.tagEvent(strEvent, cAnalytics.m_cAttributesMap );
						} 
						catch (Throwable t) {
							// Any Throwable from tagging is logged and never reaches the caller.
							JLogger.e("Analytics", "Analytics.registerEvent:" + t.getMessage());
						}
					}
				}
			}
		}
	}
	
	@Override
	public String getGameId() 
	{
		return this.m_nGameId;
	}
	
	@Override
	public String getFenvimexId() 
	{
		return this.m_nFenvimexId;
	}

	@Override
	public String getPhoneUniqueId() 
	{
		return this.m_strUniqueId;
	}

	@Override
	public String getVersion() 
	{
		return this.m_strVersion;
	}

	/**
	 * Get the instance of the Analytics, create if necessary
	 * @return the instance of the Analytics
	 */
	public static Analytics getInstance()
	{
		// This uses the same lock as the session methods. Java monitors are reentrant, so calling
		// it inside their synchronized blocks cannot deadlock.
		synchronized(s_cSyncLock)
		{
			if(s_cInstance == null)
			{
				s_cInstance = new Analytics();
			}
			return s_cInstance;
		}
	}
	
	/**
	 * get the session
	 * @return the current session
	 */
	private static LocalyticsSession getSession()
	{
		final Analytics cAnalytics = Analytics.getInstance();
		return cAnalytics != null ? cAnalytics.m_cSession : null;
	}

	/**
	 * Prepare the Analytics native part for working.
	 * @return true if initialization passed successful and false otherwise
	 */
	private static native boolean InitializeJNI();
	
	/**
	 * Terminate the Analytics native part.
	 */
	private static native void TerminateJNI();
}
