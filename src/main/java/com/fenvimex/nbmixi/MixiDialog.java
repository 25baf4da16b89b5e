package com.fenvimex.nbmixi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvimex.platform.JLogger;

/**
 * This class provides a simple Dialog box that can be used to render a Web View
 */
public class MixiDialog extends Dialog {

	/** The tag */
	private static final String TAG = "MixiDialog";

	/** The layout for the free space surrounding inner layouts */
	static final int MARGIN = 4;

	/** The layout for the free space surrounding inner layouts */
	static final int PADDING = 2;

	/** A pre configured FrameLayout.LayoutParams for configuring inner layouts */
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

	/** A progress dialog box used to signalize pending loads of the WebView */
	private ProgressDialog mSpinner;

	/** The webview */
	private WebView mWebView;

	/** A container linear layout for all inner views and layouts */
	private LinearLayout mContent;

	/** The Title */
	private TextView mTitle;

	/** The current url */
	private String mUrl;

	/** A reference to the MixiManager that called this class */
	private MixiManager mManager;

	/**
	 * The interface <code>MixiDialogListener</code> needs to be implemented in
	 * every class instantiating this Class
	 */
	public interface MixiDialogListener {

		/**
		 * This function is fired when the success url is reached
		 * 
		 * @param url
		 *            the url where redirection happend
		 */
		public void onComplete(String url);

		/**
		 * This function is fired whenever an error arrives
		 * 
		 * @param error
		 *            the error message
		 */
		public void onError(String error);
	}

	/** An instance of the MixiDialogListener */
	private MixiDialogListener mListener;

	/**
	 * @param pManager
	 *            An instance of the MixiManager
	 * @param url
	 *            the url to open when loading initial page
	 * @param listener
	 *            An instance of the MixiDialogListener
	 */
	public MixiDialog(MixiManager pManager, String url, MixiDialogListener listener) {
		// The context comes from the static MixiManager.GetContext(), not from pManager.
		super(MixiManager.GetContext());
		mManager = pManager;
		mUrl = url;
		mListener = listener;
	}

	/**
	 * Override onCreate to populate the dialog box with the necessary object
	 * for connecting to Mixi
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");

		// mContent must exist before setUpTitle and setUpWebView, which both add views to it.
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);

		// setUpTitle calls requestWindowFeature, which Android only allows before content is
		// added, so it must stay before addContentView.
		setUpTitle();
		setUpWebView();

		// The content is sized once to the full display in pixels and is not resized later.
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		addContentView(mContent, new FrameLayout.LayoutParams(width, height));
	}

	/**
	 * Override the onKeyDown method from the Dialog class to catch the Home or
	 * Back key pressed event, i.e. when user quits
	 * 
	 * @param keyCode
	 * @param event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
			// The listener gets "User_cancelled" before the dialog closes. The key is still passed
			// on to Dialog afterwards.
			mListener.onError("User_cancelled");
			MixiDialog.this.dismiss();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Setup the title
	 */
	private void setUpTitle() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mTitle = new TextView(getContext());
		mTitle.setText("Mixi");
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		// This is an ARGB value with alpha FF, so the background is fully opaque.
		mTitle.setBackgroundColor(0xFFBBD7E9);
		// The left padding is MARGIN + PADDING = 6; the other sides are MARGIN = 4.
		mTitle.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
		mTitle.setCompoundDrawablePadding(MARGIN + PADDING);
		mTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		mContent.addView(mTitle);
	}

	/**
	 * Setup the web view
	 */
	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new MixiWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
	}

	/**
	 * This class extends the typical Android WebViewClient to suite a quick and
	 * dirty solution for the mixi login/publishing problem
	 */
	private class MixiWebViewClient extends WebViewClient {

		/**
		 * Reloads the authorization page when the internal check page is hit and
		 * notifies the listener when the success url is reached
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			JLogger.d(TAG, "Redirecting URL " + url);
			// Returning true tells WebView the URL was handled and must not be loaded. Only the
			// check page and the success url return true; any other url loads in the page.
			boolean fCanOverRide = false;

			if (url.startsWith("http://mixi.jp/check.pl")) {
				// reload auth code page when hit internal auth page
				// we should show auth page to user
				JLogger.d(TAG, "reload auth page waiting user approve:"
						+ mManager.getAuthorizationUrl(null));
				// Instead of the check page, the user is sent back to the authorization page to
				// approve.
				mWebView.loadUrl(mManager.getAuthorizationUrl(null));
				fCanOverRide = true;
			}
			else if (url.startsWith("mixi-connect://success")) {
				// notify that auth process is done
				mListener.onComplete(url);
				MixiDialog.this.dismiss();
				fCanOverRide = true;
			}

			return fCanOverRide;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			JLogger.d(TAG, "Page error: " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any page error reports its description and closes the dialog.
			mListener.onError(description);
			MixiDialog.this.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			JLogger.d(TAG, "Loading URL: " + url);
			super.onPageStarted(view, url, favicon);
			// The spinner is shown on every page start and dismissed in onPageFinished.
			mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			String title = mWebView.getTitle();
			// The title keeps its previous text, initially "Mixi", when the page title is null or
			// empty.
			if (title != null && title.length() > 0) {
				mTitle.setText(title);
			}
			mSpinner.dismiss();
		}

	}

}
