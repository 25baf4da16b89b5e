package com.fenvimex.samuraiempire;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.fenvimex.platform.JLogger;

/**
 * A WebView inside the game's root layout, above the GL view, at the frame the engine gives in
 * screen pixels. The engine calls in from its own thread, so all view work is posted to the UI
 * thread.
 */
public class WebViewController {

	private final GameActivity mActivity;
	private final RelativeLayout mRootView;
	private WebView mWebView;
	private int mTarget;

	public WebViewController(GameActivity activity, RelativeLayout rootView) {
		mActivity = activity;
		mRootView = rootView;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mWebView = new WebView(mActivity);
				// Links open inside this view, not in the browser.
				mWebView.setWebViewClient(new WebViewClient());
				mWebView.setVisibility(View.INVISIBLE);
				mRootView.addView(mWebView, new RelativeLayout.LayoutParams(0, 0));
			}
		});
		SetScreenDimensions();
	}

	/** Clears the web views' shared cache; needs no controller. */
	public static void clearCache(final Context context) {
		new Handler(context.getMainLooper()).post(new Runnable() {
			public void run() {
				WebView webView = new WebView(context);
				webView.clearCache(true);
				webView.destroy();
			}
		});
	}

	/** Takes the renderer's current screen size as the frame, until setFrame gives another. */
	public void SetScreenDimensions() {
		setFrame(0, 0, GameRenderer.getScreenWidth(), GameRenderer.getScreenHeight());
	}

	public void setTarget(int target) {
		mTarget = target;
	}

	public void setFrame(final int x, final int y, final int w, final int h) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
				params.leftMargin = x;
				params.topMargin = y;
				mWebView.setLayoutParams(params);
			}
		});
	}

	public void openURL(final String url) {
		JLogger.d("WebViewController", "openURL(" + url + ") target=" + mTarget);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mWebView.setVisibility(View.VISIBLE);
				mWebView.bringToFront();
				mWebView.loadUrl(url);
			}
		});
	}

	public void goBack() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mWebView.canGoBack())
					mWebView.goBack();
			}
		});
	}

	public void goForward() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mWebView.canGoForward())
					mWebView.goForward();
			}
		});
	}

	public void reload() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mWebView.reload();
			}
		});
	}

	public void close() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mRootView.removeView(mWebView);
				mWebView.destroy();
			}
		});
	}
}
