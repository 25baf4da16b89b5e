/*
 * Shows web pages inside an in-app dialog whose WebView runs JavaScript with DOM storage, an app
 * cache and an optional script object. Every OpenUrl overload ends in the full one. That overload
 * takes a single-flight lock, packs its arguments into a BrowserConfig and posts a
 * BrowserBuilderTask to the UI thread. The task dismisses the current dialog, creates a dialog or
 * reuses the one passed in, shows the URL and releases the lock. The singleton records the current
 * dialog under its monitor: onCreate sets it and onDismiss clears it. Links to other sites go to
 * the system viewer, and a BrowserListener hears about show, page-finished and dismiss events.
 */
package com.fenvimex.platform.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenvimex.platform.JLogger;

public final class BrowserBuilder {
	/**
	 * App cache limit in bytes: 5242880 = 5 × 1024 × 1024.
	 */
	private static final int APP_CACHE_MAX_SIZE = 5242880;
	
	/**
	 * Joined around the package name in setUpWebView to give "/data/data/<package>/cache" as the
	 * app cache directory.
	 */
	private static final String APP_CACHE_PATH_PREFIX = "/data/data/";
	private static final String APP_CACHE_PATH_SUFFIX = "/cache";
	/**
	 * When passed as a text resource id, addButton leaves that button unlabeled; the overload
	 * without a button bar passes it for all three buttons.
	 */
	public static final int NO_TEXT_BUTTON = -1;

	/**
	 * Set as view ids on the web view, the bar and the buttons; onClick switches on the three
	 * button ids.
	 */
	private static final int ID_WEB_VIEW = 1;
	private static final int ID_BUTTON_BAR = 2;
	private static final int ID_BACK_BUTTON = 3;
	private static final int ID_FORWARD_BUTTON = 4;
	private static final int ID_CLOSE_BUTTON = 5;

	/**
	 * Margin in dp taken off both content dimensions in createContentLayoutParams.
	 */
	private static final float DIMENSIONS_DIFF = 20.0f;
	private static final String JAVASCRIPT_INTERFACE_NAME = "FenvimexJS";
	private static BrowserBuilder instance = null;
	/**
	 * The dialog last registered by onCreate and not yet dismissed; it is read and written only
	 * under this object's monitor.
	 */
	private BrowserDialog currentBrowserDialog = null;

	/**
	 * True from a successful acquireOpenUrlLock until the posted task, or a failure path in
	 * OpenUrl, releases it.
	 */
	private boolean runningOpenUrl = false;
	/**
	 * Any negative value makes createContentLayoutParams use the display size instead.
	 */
	private int browserMaxWidth = -1;
	private int browserMaxHeight = -1;

	private BrowserBuilder() {
	}

	public static BrowserBuilder getInstance() {
		if (instance == null) {
			instance = new BrowserBuilder();
		}
		return instance;
	}

	private void setCurrentBrowserDialog(BrowserDialog browserDialog) {
		synchronized (this) {
			currentBrowserDialog = browserDialog;
		}
	}

	public void dismissCurrentBrowserDialog() {
		synchronized (this) {
			if (currentBrowserDialog != null) {
				currentBrowserDialog.dismiss();
				currentBrowserDialog = null;
			}
		}
	}

	private void removeIfCurrentBrowserDialog(BrowserDialog browserDialog) {
		synchronized (this) {
			// Only the matching dialog is cleared, so a late dismiss of an older dialog leaves a
			// newer current dialog in place.
			if (currentBrowserDialog != null && currentBrowserDialog == browserDialog) {
				currentBrowserDialog = null;
			}
		}
	}

	/**
	 * Read when a dialog builds its layout in onCreate, so a later change affects only dialogs
	 * created after it.
	 */
	public void setBrowserMaxSize(int maxWidth, int maxHeight) {
		browserMaxWidth = maxWidth;
		browserMaxHeight = maxHeight;
	}

	/**
	 * Test-and-set under the monitor: the first caller gets true, and every call before the
	 * release gets false, which makes OpenUrl drop that request.
	 */
	private synchronized boolean acquireOpenUrlLock() {
		if (runningOpenUrl) {
			return false;
		} else {
			runningOpenUrl = true;
			return true;
		}
	}

	private synchronized void releaseOpenUrlLock() {
		runningOpenUrl = false;
	}

	static final class CustomWebViewClient extends WebViewClient {

		final BrowserDialog browserDialog;

		public CustomWebViewClient(BrowserDialog browserDialog) {
			this.browserDialog = browserDialog;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only pages of the opened site (same scheme and host) stay in this web view, which holds
			// the JavaScript interface and file access; any other page goes to the system's viewer.
			Uri site = Uri.parse(browserDialog.browserConfig.url);
			Uri page = Uri.parse(url);
			// Scheme and authority are compared ignoring case, so a host written in other letter
			// case still matches, but a change of scheme or port does not.
			if ((site.getScheme() + "://" + site.getAuthority()).equalsIgnoreCase(page.getScheme() + "://" + page.getAuthority())) {
				view.loadUrl(url);
			} else {
				try {
					browserDialog.browserConfig.activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
				} catch (ActivityNotFoundException e) {
					// When no app can view the page, the navigation is dropped and only logged.
					JLogger.e("FenvimexLauncher", "BrowserBuilder.shouldOverrideUrlLoading : no viewer for " + url);
				}
			}
			// Returning true stops the web view from navigating by itself; same-site pages were
			// loaded explicitly above.
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Toast.makeText(browserDialog.browserConfig.activity, description, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// onCreate leaves the content invisible, so the dialog stays blank until the first
			// page finishes loading.
			browserDialog.content.setVisibility(View.VISIBLE);
			if (browserDialog.browserConfig.browserListener != null) {
				browserDialog.browserConfig.browserListener.onPageFinished(browserDialog.webView);
			}
		}
	}

	static final class CustomWebChromeClient extends WebChromeClient {

		public CustomWebChromeClient() {
		}
	}

	static final class BrowserBuilderTask implements Runnable {
		final BrowserConfig browserConfig;
		BrowserDialog browserDialog;

		public BrowserBuilderTask(BrowserConfig browserConfig, BrowserDialog browserDialog) {
			this.browserConfig = browserConfig;
			this.browserDialog = browserDialog;
		}

		@Override
		public void run() {
			if (browserConfig != null) {
				if (browserConfig.url != null) {
					// The previous browser is closed before the new one opens.
					BrowserBuilder.getInstance().dismissCurrentBrowserDialog();
					if (this.browserDialog == null) {
						this.browserDialog = new BrowserDialog(browserConfig);
					}
					// With false, the page is reloaded only when the dialog decides that the URL
					// changed.
					this.browserDialog.show(browserConfig.url, false);
				}
			}
			// Reached on every path, including a null config or URL, so the next OpenUrl can
			// proceed.
			BrowserBuilder.getInstance().releaseOpenUrlLock();
		}
	}

	static final class BrowserDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {

		public BrowserDialog(BrowserConfig browserConfig) {
			super(browserConfig.activity);
			this.browserConfig = browserConfig;
			// Transparency is turned off whenever the button bar is enabled.
			this.transparentBackground = (this.browserConfig.transparentBackground && !this.browserConfig.enableButtonBar);
			// Each dialog creates its WebView once and keeps it, so history and page state survive
			// hide and show.
			this.webView = new WebView(browserConfig.activity);
		}

		public static BrowserDialog getInstance(BrowserConfig browserConfig) {
			if (BrowserDialog.s_cInstance == null) {
				BrowserDialog.s_cInstance = new BrowserDialog(browserConfig);
			}

			// The config is replaced on every call, but the views built in onCreate keep the
			// settings that were current when onCreate ran.
			BrowserDialog.s_cInstance.setBrowserConfig(browserConfig);
			return BrowserDialog.s_cInstance;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			JLogger.e("FenvimexLauncher", "BrowserBuilder.onCreate");
			// A window feature must be requested before any content is added, which is why this
			// comes first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setTitle("");

			if (this.transparentBackground) {
				getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}

			setCancelable(true);

			this.content = new LinearLayout(getContext());
			this.content.setOrientation(LinearLayout.VERTICAL);

			// The web view is added first so the bar sits below it; its weight of 1 gives it all
			// the height the bar leaves.
			setUpWebView();
			setUpButtonBar();
			setOnDismissListener(this);

			addContentView(this.content, createContentLayoutParams());

			this.content.setVisibility(View.INVISIBLE);

			// Dialog runs onCreate only once, before the first show, so this is the only point
			// where a dialog registers as current.
			BrowserBuilder.getInstance().setCurrentBrowserDialog(this);
		}

		public void setBrowserConfig(BrowserConfig browserConfig) {
			this.browserConfig = browserConfig;
			this.transparentBackground = (this.browserConfig.transparentBackground && !this.browserConfig.enableButtonBar);
		}

		LinearLayout content;
		LinearLayout buttonBar;
		BrowserConfig browserConfig = null;
		String szUrl = null;
		boolean transparentBackground;
		WebView webView = null;

		private void setUpWebView() {
			JLogger.e("FenvimexLauncher", "BrowserBuilder.setUpWebView");
			this.webView.setId(ID_WEB_VIEW);
			this.webView.clearFormData();
			this.webView.clearHistory();

			this.webView.setBackgroundColor(this.transparentBackground ? Color.TRANSPARENT : Color.WHITE);
			this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			this.webView.setVerticalScrollBarEnabled(false);
			this.webView.setHorizontalScrollBarEnabled(false);

			WebSettings webViewSettings = this.webView.getSettings();
			// Zoom and its controls are on only with the button bar, which gives the page a frame
			// to zoom in.
			webViewSettings.setSupportZoom(this.browserConfig.enableButtonBar);
			webViewSettings.setBuiltInZoomControls(this.browserConfig.enableButtonBar);
			webViewSettings.setJavaScriptEnabled(true);
			webViewSettings.setLoadWithOverviewMode(true);
			webViewSettings.setUseWideViewPort(true);
			webViewSettings.setDomStorageEnabled(true);
			webViewSettings.setAppCacheMaxSize(APP_CACHE_MAX_SIZE);
			webViewSettings.setAppCachePath(APP_CACHE_PATH_PREFIX + this.browserConfig.activity.getPackageName() + APP_CACHE_PATH_SUFFIX);
			webViewSettings.setAllowFileAccess(true);
			webViewSettings.setAppCacheEnabled(true);
			webViewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			this.webView.setWebChromeClient(new CustomWebChromeClient());
			this.webView.setWebViewClient(new CustomWebViewClient(this));

			if (this.browserConfig.javascriptInterface != null) {
				// Page scripts reach this object as window.FenvimexJS.
				this.webView.addJavascriptInterface(this.browserConfig.javascriptInterface, JAVASCRIPT_INTERFACE_NAME);
			}

			LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			webViewLayoutParams.weight = 1;

			this.content.addView(this.webView, webViewLayoutParams);
		}

		private void setUpButtonBar() {
			if (this.browserConfig.enableButtonBar) {
				this.buttonBar = new LinearLayout(getContext());
				this.buttonBar.setId(ID_BUTTON_BAR);
				this.buttonBar.setOrientation(LinearLayout.HORIZONTAL);

				addButton(ID_BACK_BUTTON, this.browserConfig.backButtonTextResId, this.buttonBar);
				addButton(ID_FORWARD_BUTTON, this.browserConfig.forwardButtonTextResId, this.buttonBar);
				addButton(ID_CLOSE_BUTTON, this.browserConfig.closeButtonTextResId, this.buttonBar);

				LinearLayout.LayoutParams buttonBarLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				this.content.addView(this.buttonBar, buttonBarLayoutParams);
			}
		}

		private void addButton(int id, int textResId, LinearLayout buttonBar) {
			Button button = new Button(this.browserConfig.activity);
			button.setId(id);

			LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonLayoutParams.weight = 1;

			if (textResId != NO_TEXT_BUTTON) {
				button.setText(textResId);
			}

			buttonBar.addView(button, buttonLayoutParams);
			button.setOnClickListener(this);
		}

		private LinearLayout.LayoutParams createContentLayoutParams() {
			int width = BrowserBuilder.getInstance().browserMaxWidth;
			int height = BrowserBuilder.getInstance().browserMaxHeight;

			if (width < 0 || height < 0) {
				WindowManager windowManager = getWindow().getWindowManager();
				Display display = windowManager.getDefaultDisplay();
				width = display.getWidth();
				height = display.getHeight();
			}

			final float scale = getContext().getResources().getDisplayMetrics().density;
			// Example: at density 2.0 the margin is (int)(20 × 2.0 + 0.5) = 40 px, so a 720×1280
			// display gives 680×1240 content.
			final int diffDimensions = (int) (DIMENSIONS_DIFF * scale + 0.5f);

			return new LinearLayout.LayoutParams(width - diffDimensions, height - diffDimensions);
		}

		public void preloadUrl(String url) {
			// Forces a load and then hides the dialog, so the page loads offscreen while the
			// dialog stays alive for a later show.
			show(url, true);
			hide();
		}

		public void show(String url, boolean bReload) {

			JLogger.e("FenvimexLauncher", "BrowserBuilder.show : " + url);

			super.show();

			boolean bNeedReload = false;
			// A reload is needed when szUrl is null or differs from url ignoring case; bReload
			// forces one either way.
			if (this.szUrl == null || this.szUrl.equalsIgnoreCase(url) == false) {
				bNeedReload = true;
			}

			if (bNeedReload || bReload) {
				this.webView.loadUrl(url);
			}

			if (this.browserConfig.browserListener != null) {
				this.browserConfig.browserListener.onShowBrowser(this.webView);
			}

		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean res;
			// Back steps through the web history first, and only a page with no history left falls
			// through to the default, which cancels the dialog.
			if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
				this.webView.goBack();
				res = true;
			} else {
				res = super.onKeyDown(keyCode, event);
			}
			return res;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case ID_CLOSE_BUTTON:
				// hide(), unlike dismiss(), does not run onDismiss, so the dialog stays current
				// and no dismiss callback is sent.
				this.hide();
				break;
			case ID_BACK_BUTTON:
				if (this.webView.canGoBack()) {
					this.webView.goBack();
				}
				break;
			case ID_FORWARD_BUTTON:
				if (this.webView.canGoForward()) {
					this.webView.goForward();
				}
				break;
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (this.browserConfig.browserListener != null) {
				this.browserConfig.browserListener.onDismissBrowser();
			}
			// Clearing happens only if this dialog is still the current one.
			BrowserBuilder.getInstance().removeIfCurrentBrowserDialog(this);
		}

		private static BrowserDialog s_cInstance = null;
	}

	public interface BrowserListener {

		public void onShowBrowser(WebView webView);

		public void onPageFinished(WebView webView);

		public void onDismissBrowser();
	}

	public static void OpenUrl(Activity activity, String url, boolean transparentBackground, int backButtonTextResId, int forwardButtonTextResId, int closeButtonTextResId, boolean enableButtonBar, Object javascriptInterface, BrowserBuilder.BrowserListener browserListener, BrowserBuilder.BrowserDialog browserDialog) {
		JLogger.e("FenvimexLauncher", "BrowserBuilder.OpenUrl : " + url);
		// A call made while another OpenUrl is still pending is dropped, not queued.
		if (getInstance().acquireOpenUrlLock() == false) {
			JLogger.e("FenvimexLauncher", "BrowserBuilder.OpenUrl : FAILED to acquireOpenUrlLock");
		} else {
			if (activity != null && url != null) {
				try {
					activity.runOnUiThread(new BrowserBuilderTask(new BrowserConfig(activity, url, transparentBackground, backButtonTextResId, forwardButtonTextResId, closeButtonTextResId, enableButtonBar, javascriptInterface, browserListener), browserDialog));
				} catch (Throwable throwable) {
					// If posting to the UI thread throws, the task never runs, so the lock is
					// released here instead.
					BrowserBuilder.getInstance().releaseOpenUrlLock();
					JLogger.e("Fenvimex", "BrowserBuilder:OpenUrl " + url + " " + throwable.getMessage());
				}
			} else {
				BrowserBuilder.getInstance().releaseOpenUrlLock();
			}
		}
	}

	public static void OpenUrl(Activity activity, String url, int backButtonTextResId, int forwardButtonTextResId, int closeButtonTextResId, BrowserBuilder.BrowserListener listener, BrowserBuilder.BrowserDialog browserDialog) {

		// Opaque browser with the button bar and no script object.
		OpenUrl(activity, url, false, backButtonTextResId, forwardButtonTextResId, closeButtonTextResId, true, null, listener, browserDialog);
	}

	public static void OpenUrl(Activity activity, String url, boolean transparentBackground, Object javascriptInterface, BrowserBuilder.BrowserListener browserListener, BrowserBuilder.BrowserDialog browserDialog) {
		// No button bar and unlabeled buttons, but allows transparency and a script object.
		OpenUrl(activity, url, transparentBackground, NO_TEXT_BUTTON, NO_TEXT_BUTTON, NO_TEXT_BUTTON, false, javascriptInterface, browserListener, browserDialog);
	}

	public static void OpenUrl(Activity activity, String url, int backButtonTextResId, int forwardButtonTextResId, int closeButtonTextResId, BrowserDialog browserDialog) {

		OpenUrl(activity, url, backButtonTextResId, forwardButtonTextResId, closeButtonTextResId, null, browserDialog);
	}

	/**
	 * Holds the arguments of one OpenUrl call, all final, so a dialog reads a fixed snapshot of
	 * them.
	 */
	static final class BrowserConfig {
		final Activity activity;
		final String url;
		final boolean transparentBackground;
		final int backButtonTextResId;
		final int forwardButtonTextResId;
		final int closeButtonTextResId;
		final boolean enableButtonBar;
		final Object javascriptInterface;
		final BrowserBuilder.BrowserListener browserListener;

		public BrowserConfig(Activity activity, String url, boolean transparentBackground, int backButtonTextResId, int forwardButtonTextResId, int closeButtonTextResId, boolean enableButtonBar, Object javascriptInterface, BrowserBuilder.BrowserListener browserListener) {
			this.activity = activity;
			this.url = url;
			this.transparentBackground = transparentBackground;
			this.backButtonTextResId = backButtonTextResId;
			this.forwardButtonTextResId = forwardButtonTextResId;
			this.closeButtonTextResId = closeButtonTextResId;
			this.enableButtonBar = enableButtonBar;
			this.javascriptInterface = javascriptInterface;
			this.browserListener = browserListener;
		}
	}
}
