package com.fenvimex.samuraiempire.social.nbtwitter;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvimex.platform.JLogger;

/**
 * Shows Twitter's authorize page in a WebView and reports where it ends: the redirect to the
 * manager's callback, a page error, or Back.
 */
public class TwitterDialog extends Dialog {

	private static final String TAG = "TwitterDialog";

	public interface TwDialogListener {

		/** The callback URL was reached; url is the full redirect, with its query. */
		public void onComplete(String url);

		public void onError(String message);
	}

	private TwitterManager mManager;
	private String mUrl;
	private TwDialogListener mListener;

	public TwitterDialog(TwitterManager pManager, String url, TwDialogListener listener) {
		super(TwitterManager.GetActivity());
		mManager = pManager;
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WebView webView = new WebView(getContext());
		webView.setWebViewClient(new TwitterWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(mUrl);
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mListener.onError("User_cancelled");
			dismiss();
		}
		return super.onKeyDown(keyCode, event);
	}

	private class TwitterWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			JLogger.d(TAG, "Redirecting URL " + url);
			// The callback is not a page to load: it carries oauth_verifier, or denied= when the
			// user refused, which then fails the token exchange.
			if (url.startsWith(mManager.getAppCallback())) {
				mListener.onComplete(url);
				dismiss();
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			JLogger.d(TAG, "Page error: " + description);
			mListener.onError(description);
			dismiss();
		}
	}
}
