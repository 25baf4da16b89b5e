/*
 * Connects the GLSurfaceView render callbacks to a native game engine through native methods. The
 * constructor hands the activity and its asset manager to native code. onSurfaceCreated
 * initializes the engine once and calls textureOnResume on later surfaces, onSurfaceChanged passes
 * landscape sizes to native code, and onDrawFrame renders a native frame only once the engine is
 * initialized. The width and height are static state shared by GetRenderSurface and the static
 * getters. Terminate clears the initialized flag, so the next surface creation initializes the
 * engine again.
 */
package com.fenvimex.samuraiempire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.data.NBContextManager;
import com.fenvimex.samuraiempire.ad.MetapsInterface;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
	public static native void InitAndroidGlue(Activity mainActivity, AssetManager amgr);
	public static native void SetScreenDimensions(int width, int height);

	public static native void InitializeCMain();
	public static native void ReleaseCMain();
	public static native void OnRenderCMain();
	public static native void OnActualRenderCMain();

	public static native void EnterForegroundGame();
	public static native void EnterBackgroundGame();

	public static native void textureOnResume();
	public static native void textureOnPause();

	public static native boolean OnBackButton();

	public static native void touchDown(float x, float y, int pointer);
	public static native void touchUp(float x, float y, int pointer);
	public static native void touchMove(float x, float y, int pointer);

	public native void SetUserInputResult(String str);

	public native void resetWebviewFrame();
	
	public static native void SaveScreenshotResult(boolean isSucc);

	
	GameActivity mMainActivity = null;
	private static int mWidth = 0;
	private static int mHeight = 0;

	/**
	 * Set in onSurfaceCreated after InitializeCMain and cleared by Terminate; it gates native
	 * rendering per frame and picks between full initialization and textureOnResume.
	 */
	private boolean bInit = false;
	
	public GameRenderer(GameActivity activity) {
		mMainActivity = activity;
		InitAndroidGlue(mMainActivity,mMainActivity.getAssets());
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (bInit == true) {
			OnRenderCMain();
		}
		// Runs on every frame, even before the engine is initialized.
		MetapsInterface.getInstance().onUpdate();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		JLogger.d("NBL", "onSurfaceChanged width:"+width + " height:"+height);
		// Only landscape sizes are taken; a portrait 720x1280 leaves the stored dimensions and the
		// native state as they were.
		if (width > height) {
			mWidth = width;
			mHeight = height;
			SetScreenDimensions(width,height);
			
			resetWebviewFrame();
			
		}
	}

	private void ShowSDCardMessage() {
		mMainActivity.runOnUiThread(new Runnable() {

			public void run() {

				AlertDialog.Builder cAlert = new AlertDialog.Builder(
						mMainActivity);
				cAlert.setTitle(R.string.title_activity_game);
				cAlert.setMessage(R.string.DLG_SD_CARD_MESG);
				cAlert.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								JLogger.d("GameActivity",
										"Forced quit due to SD card missing");
								mMainActivity.finish();
								// Ends the whole process after finishing the activity, so the game
								// never starts without storage.
								System.exit(0);
							}
						});
				cAlert.show();
			}
		});
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		JLogger.d("NBL", "creating surface");
		// Without storage bInit stays false, so onDrawFrame never renders natively.
		if (!GameActivity.hasStorage()) {

			ShowSDCardMessage();

		} else {
			if (bInit == false) {
				JLogger.d("NBL", "initialize");
				InitializeCMain();
				bInit = true;
				mMainActivity.hideIndicate();
				NBContextManager.getInstance().preLoadNBPlatformActivity();
			} else {
				// A later surface keeps the initialized engine and only calls textureOnResume.
				textureOnResume();
			}
			JLogger.d("NBL", "creating surface finish");

		}

	}

	public void Terminate() {
		bInit = false;
		NBContextManager.getInstance().release();
		ReleaseCMain();
	}

	public Bitmap GetRenderSurface() {
		// Renders a frame first so the read below captures current content; the GL object comes
		// from the current EGL context, so this must run on the thread that owns it.
		OnActualRenderCMain();
		EGL10 egl = (EGL10) EGLContext.getEGL();
		GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
		int x = 0;
		int y = 0;
		int b[] = new int[mWidth * (mHeight + y)];
		int bt[] = new int[mWidth * mHeight];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);
		gl.glReadPixels(x, 0, mWidth, mHeight + y, GL10.GL_RGBA,
				GL10.GL_UNSIGNED_BYTE, ib);

		// Swap red and blue channels and flip rows, since GL reads bottom-up
		for (int i = 0, k = 0; i < mHeight; i++, k++) {
			for (int j = 0; j < mWidth; j++) {
				int pix = b[i * mWidth + j];
				// Swaps the lowest and third bytes and keeps the others, e.g. 0xFF112233 gives pb
				// 0x11 and pr 0x330000, so pix becomes 0xFF332211.
				int pb = (pix >> 16) & 0xff;
				int pr = (pix << 16) & 0xff0000;
				pix = (pix & 0xff00ff00) | pr | pb;
				// Source row i goes to row mHeight-1-i; with mHeight 480, row 0 lands at row 479.
				bt[(mHeight - k - 1) * mWidth + j] = pix;
			}
		}

		return Bitmap.createBitmap(bt, mWidth, mHeight,
				Bitmap.Config.ARGB_8888);
	}

	public static int getScreenWidth() {
		return mWidth;
	}

	public static int getScreenHeight() {
		return mHeight;
	}
	
	public boolean isInitialized() {
		return bInit;
	}

}
