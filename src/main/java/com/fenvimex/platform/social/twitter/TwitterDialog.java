/*
 * Hosts a web page in a dialog with a text title and a loading spinner, and reports how the visit
 * ended to a Listener. The constructor stores the start URL, callback prefix and listener;
 * onCreate builds the spinner, then a vertical layout with the title above a web view that starts
 * loading at once, sized to the display. The inner WebViewClient decides which navigations load,
 * shows the spinner for each page and hides it when the page finishes. A redirect to the callback,
 * a page error, or the Home or Back key each reports a result code and dismisses the dialog.
 */
package com.fenvimex.platform.social.twitter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.core.CoreUtilities;
import com.fenvimex.platform.social.SocialManager;

public class TwitterDialog extends Dialog {
	public interface Listener {
		void onCompleted(SocialManager.ResultCode result, String url, String error);
	}

	/**
	 * Pixel spacing for the title bar: its left padding is MARGIN + PADDING = 6, the other three
	 * sides 4.
	 */
	static final int PADDING = 2;
	static final int MARGIN = 4;
	/**
	 * One shared layout-params instance that makes the web view fill its parent.
	 */
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	private TextView mTitle;
	private WebView mWebView;
	private LinearLayout mContent;
	/**
	 * Prefix that marks a redirect back to the app; a match ends the dialog instead of loading the
	 * page.
	 */
	private String mCallback;
	private String mUrl;
	private Listener mListener;
	private ProgressDialog mSpinner;

	public TwitterDialog(Context context, String url, String callback,
			Listener listener) {
		super(context);
		mUrl = url;
		mCallback = callback;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The spinner must exist before setUpWebView starts loading, because onPageStarted shows
		// it.
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		setUpTitle();
		setUpWebView();

		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Point size = CoreUtilities.getDisplaySize(display);
		addContentView(mContent, new FrameLayout.LayoutParams(size.x, size.y));
	}

	private void setUpTitle() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mTitle = new TextView(getContext());
		mTitle.setText("Twitter");
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTitle.setBackgroundColor(0xFFBBD7E9);
		mTitle.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
		mTitle.setCompoundDrawablePadding(MARGIN + PADDING);

		mContent.addView(mTitle);
	}

	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		// The client is set before loadUrl so the first page's start, finish and redirects all
		// pass through it.
		mWebView.setWebViewClient(new TwitterWebViewClient());
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);

		mContent.addView(mWebView);
	}

	private class TwitterWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			NPLog.d("Platform", "Redirecting URL " + url);
			boolean ret = true;
			if (url.startsWith(mCallback + "?denied=")) {
				mListener.onCompleted(SocialManager.ResultCode.RESULT_FAILURE,
						url, null);
				TwitterDialog.this.dismiss();
			} else if (url.startsWith(mCallback)) {
				mListener.onCompleted(SocialManager.ResultCode.RESULT_SUCCESS,
						url, null);
				TwitterDialog.this.dismiss();
			} else if (url.indexOf("/oauth/authorize") != -1) {
				ret = false;
			}
			return ret;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error ends the flow as a failure, with no URL and the description passed as
			// the error.
			NPLog.d("Platform", "Page error: " + description);

			super.onReceivedError(view, errorCode, description, failingUrl);
			mListener.onCompleted(SocialManager.ResultCode.RESULT_FAILURE,
					null, description);
			TwitterDialog.this.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			NPLog.d("Platform", "Loading URL: " + url);
			super.onPageStarted(view, url, favicon);
			mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Replaces the fixed title with the page's own title, but only when that title is
			// non-empty.
			String title = mWebView.getTitle();
			if (title != null && title.length() > 0) {
				mTitle.setText(title);
			}
			mSpinner.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home or Back counts as cancellation; the key still goes on to the base dialog handler
		// after the listener runs.
		if (keyCode == KeyEvent.KEYCODE_HOME
				|| keyCode == KeyEvent.KEYCODE_BACK) {
			mListener.onCompleted(SocialManager.ResultCode.RESULT_CANCELED,
					null, "User_cancelled");
			TwitterDialog.this.dismiss();
		}
		return super.onKeyDown(keyCode, event);
	}

}
