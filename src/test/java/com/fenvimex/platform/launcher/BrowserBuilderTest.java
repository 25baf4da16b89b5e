/*
 * Walks BrowserBuilder's in-app browser dialog from start to end. The test opens a URL, plays the
 * web engine's callbacks and history, and follows an in-site link and an outside link. It then
 * uses the dialog's back, forward and close views and finally dismisses the dialog through the
 * singleton.
 */
package com.fenvimex.platform.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserBuilderTest {

	@Test
	public void openUrlShowsThePageWithBackForwardAndCloseAndDismissClosesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String first = "https://st-api.platform.example/news.html";
		String second = "https://st-api.platform.example/news2.html";

		// A missing URL opens nothing and leaves OpenUrl usable.
		BrowserBuilder.OpenUrl(activity, null, BrowserBuilder.NO_TEXT_BUTTON, BrowserBuilder.NO_TEXT_BUTTON,
				BrowserBuilder.NO_TEXT_BUTTON, null);
		BrowserBuilder.OpenUrl(activity, first, BrowserBuilder.NO_TEXT_BUTTON, BrowserBuilder.NO_TEXT_BUTTON,
				BrowserBuilder.NO_TEXT_BUTTON, null);
		// The dialog is shown by way of the main looper, so the looper is idled before the latest
		// dialog is read.
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Views are found by the numeric ids the dialog gives them: 1 is the WebView, and the
		// assertions after each click show what 3, 4 and 5 do.
		WebView webView = (WebView) dialog.findViewById(1);
		ShadowWebView web = shadowOf(webView);
		assertTrue(dialog.isShowing());
		assertEquals(first, web.getLastLoadedUrl());

		// The web engine's part: the page finishes loading, a link is followed, both enter the history.
		web.getWebViewClient().onPageFinished(webView, first);
		// Finishing the page makes the WebView's parent visible.
		assertEquals(View.VISIBLE, ((View) webView.getParent()).getVisibility());
		web.pushEntryToHistory(first);
		// True means the client handles the link itself: an in-site link is loaded in this view,
		// so the last loaded URL becomes the second page.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, second));
		web.pushEntryToHistory(second);
		assertEquals(second, web.getLastLoadedUrl());
		// A link off the site opens in the system's viewer, not in this view.
		String outside = "https://www.example.com/";
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, outside));
		// An outside link is also claimed but is not loaded here; an ACTION_VIEW intent for it is
		// started instead.
		assertEquals(second, web.getLastLoadedUrl());
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(outside, viewer.getDataString());

		// Back and forward move through the two history entries pushed above.
		dialog.findViewById(3).performClick();
		assertEquals(first, webView.getUrl());
		dialog.findViewById(4).performClick();
		assertEquals(second, webView.getUrl());
		dialog.findViewById(5).performClick();
		assertFalse(dialog.isShowing());

		// Dismissing through the singleton still marks the already closed dialog as dismissed.
		BrowserBuilder.getInstance().dismissCurrentBrowserDialog();
		assertTrue(shadowOf(dialog).hasBeenDismissed());
	}
}
