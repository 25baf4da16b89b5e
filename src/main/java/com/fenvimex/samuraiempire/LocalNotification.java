/*
 * Holds one queued notification: its id, icon, ticker, title, text, and the time in milliseconds
 * from which LocalNotificationService may post it.
 */
package com.fenvimex.samuraiempire;

class LocalNotification {
	public int m_id;
	public int m_icon;
	public String m_tickerText;
	public long m_when;
	public String m_contentTitle;
	public String m_contentText;
	
	public LocalNotification(int id, int icon, String tickerText, String contentTitle, String contentText, long when) {
		m_id = id;
		m_icon = icon;
		m_tickerText = tickerText;
		m_contentTitle = contentTitle;
		m_contentText = contentText;
		m_when = when;
	}
}
