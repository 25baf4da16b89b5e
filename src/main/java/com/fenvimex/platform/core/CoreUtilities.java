package com.fenvimex.platform.core;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.View;

/**
 * Static view and display helpers of the NP platform.
 */
public final class CoreUtilities {
	private CoreUtilities() {
	}

	public static void setViewBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	/**
	 * The display's size in pixels.
	 */
	public static Point getDisplaySize(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size;
	}
}
