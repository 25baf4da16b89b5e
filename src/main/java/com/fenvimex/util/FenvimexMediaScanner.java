/*
 * Asks the platform media scanner to index one file. ScanFile builds a scanner instance and its
 * connection, stores the path, MIME type and connection on that instance, then connects; the
 * connected callback requests the scan, and the completion callback disconnects and clears the
 * connection. Each call gets its own instance, so scans never share fields.
 */
package com.fenvimex.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.fenvimex.platform.JLogger;

public class FenvimexMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
{
	private String m_szFile;
	private String m_szMimeType;
	private MediaScannerConnection m_cConnection;

	public static void ScanFile(String file, String mimeType, Context context)
	{
		FenvimexMediaScanner cScanner = new FenvimexMediaScanner();
		MediaScannerConnection mediaScan = new MediaScannerConnection(context, cScanner);
		cScanner.m_szFile = file;
		cScanner.m_szMimeType = mimeType;
		cScanner.m_cConnection = mediaScan;
		// The fields are set before connect() so that onMediaScannerConnected finds the path and
		// connection when the callback arrives.
		mediaScan.connect();
	}

	@Override
	public void onMediaScannerConnected()
	{
		JLogger.i("NBL", "Media connected");
		JLogger.i("NBL", "Going to scan " + m_szFile);
		m_cConnection.scanFile(m_szFile, m_szMimeType);
		// The file references are dropped once the scan has been requested; the connection is kept
		// until the scan completes.
		m_szFile = null;
		m_szMimeType = null;
	}

	@Override
	public void onScanCompleted(String path, Uri uri)
	{
		JLogger.i("NBL", "Scanned " + path + ":");
		JLogger.i("NBL", "-> uri=" + uri);
		m_cConnection.disconnect();
		m_cConnection = null;
	}
}
