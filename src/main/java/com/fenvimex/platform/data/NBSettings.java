package com.fenvimex.platform.data;

/**
 * Platform settings. A null log tag means each caller's own tag is used.
 */
public class NBSettings {
	private static NBSettings s_instance = null;
	private String m_szLogTag = null;

	public static synchronized NBSettings GetInstance() {
		if (s_instance == null) {
			s_instance = new NBSettings();
		}
		return s_instance;
	}

	public String getLogTag() {
		return m_szLogTag;
	}
}
