/*
 * Forwards touch input from the UI thread to the native engine on the GL thread. Each pointer's
 * coordinates and id are copied into final locals and posted with queueEvent, so the native touch
 * calls run on the renderer thread. The view asks for an EGL config without a depth buffer.
 */
package com.fenvimex.samuraiempire;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class GameSurfaceView extends GLSurfaceView {

	public GameSurfaceView(Context context) {
		super(context);

		setEGLConfigChooser(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {

		// The action applies to the whole event, so each pointer is reported with it. For
		// POINTER_DOWN and POINTER_UP, only the pass at the pointer that changed reports it.
		for (int i = 0; e.getPointerCount() > i; ++i) {
			int iAction = e.getAction() & MotionEvent.ACTION_MASK;
			int iPointerId = e.getPointerId(i);
			int iPointerIndex = i;
			if (iAction == MotionEvent.ACTION_POINTER_DOWN
					|| iAction == MotionEvent.ACTION_POINTER_UP) {
				// The changed pointer's index comes from the action's upper bits; if it is 1, pass
				// 0 is skipped and only pointer 1 is reported.
				iPointerIndex = (e.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				if (iPointerIndex != i)
					continue;
				iPointerId = e.getPointerId(iPointerIndex);
			}

			final float fX = e.getX(iPointerIndex);
			final float fY = e.getY(iPointerIndex);
			final int iQueuedPointerId = iPointerId;

			// Any other action is ignored.
			switch (iAction) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				queueEvent(new Runnable() {
					public void run() {
						GameRenderer.touchDown(fX, fY, iQueuedPointerId);
					}
				});
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				queueEvent(new Runnable() {
					public void run() {
						GameRenderer.touchUp(fX, fY, iQueuedPointerId);
					}
				});
				break;
			case MotionEvent.ACTION_MOVE:
				queueEvent(new Runnable() {
					public void run() {
						GameRenderer.touchMove(fX, fY, iQueuedPointerId);
					}
				});
				break;
			}
		}
		// Always consumes the event, so later events of the same gesture keep arriving.
		return true;
	}

}
