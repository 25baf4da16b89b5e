package com.fenvimex.platform.launcher;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.fenvimex.platform.JLogger;

/**
 * The launcher overlay: a web view laid over the host activity's layout. Its page opens the
 * dashboard through a link to "launcher:touched" and closes it through "launcher:exited", which
 * call the host's public onLauncherTouched() and onLauncherExited().
 */
public class LauncherWebView extends WebView {
	private static final String URL_TOUCHED = "launcher:touched";
	private static final String URL_EXITED = "launcher:exited";

	private static LauncherWebView instance = null;
	private final Activity activity;

	private LauncherWebView(Activity activity) {
		super(activity);
		this.activity = activity;
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (URL_TOUCHED.equals(url)) {
					callActivity("onLauncherTouched");
				} else if (URL_EXITED.equals(url)) {
					callActivity("onLauncherExited");
				} else {
					return false;
				}
				return true;
			}
		});
	}

	public static LauncherWebView createInstance(Activity activity) {
		instance = new LauncherWebView(activity);
		return instance;
	}

	public static LauncherWebView getInstance(Activity activity) {
		if (instance == null) {
			createInstance(activity);
		}
		return instance;
	}

	public void preloadUrl(String url) {
		loadUrl(url);
	}

	/** Lays this view along the bottom of the activity, over its content. */
	public void addView() {
		activity.addContentView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public void showView() {
		setVisibility(VISIBLE);
	}

	public void hideView() {
		setVisibility(GONE);
	}

	// The hosts share no type that declares these methods, so they are looked up by name.
	private void callActivity(String methodName) {
		try {
			activity.getClass().getMethod(methodName).invoke(activity);
		} catch (Exception e) {
			JLogger.e("FenvimexLauncher", "LauncherWebView." + methodName, e);
		}
	}
}
