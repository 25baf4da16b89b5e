package com.fenvimex.samuraiempire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import com.fenvimex.stubs.engine.Engine;
import com.fenvimex.stubs.server.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's start under Robolectric, its host here (README: mvn ... -Dtest=GameStart). Launches the
 * manifest's launcher activity with the engine (libsempire) and server stand-ins, does only the
 * host's part (the manifest's permissions granted, as installation does; mounted storage; the GL surface
 * created, sized landscape, a few frames drawn, since Robolectric makes no surface) and prints the log.
 * Its helpers also serve the game's tests.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		GameActivity activity = (GameActivity) launch().get();
		print("launched");
		createSurface(activity, 1280, 720);
		for (int i = 0; i < 3; i++) {
			onGlThread(activity, () -> renderer(activity).onDrawFrame(null));
		}
		print("surface created, 3 frames drawn");
		// The system's part: start the services and activities the game asked for (push, the dashboard's preload).
		for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedService()) != null;) {
			if (next.getComponent() == null) continue;
			Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create().startCommand(0, 1);
			Thread.sleep(2000); // its worker thread, e.g. push registration with the notification server
			shadowOf(Looper.getMainLooper()).idle();
			print("started " + next.getComponent().getShortClassName());
		}
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;) {
			Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
			print("started " + next.getComponent().getShortClassName());
		}
		System.out.println("GameStart: the game is running.");
	}

	private int printedCalls, printedRequests;

	/** Prints what reached the engine and the server stand-in since the last step. */
	private void print(String step) {
		System.out.println("---- " + step);
		List<String> calls = Engine.calls();
		for (; printedCalls < calls.size(); printedCalls++) {
			// JLogger asks the engine's debug flag for every line: left out here.
			if (!calls.get(printedCalls).equals("GameActivity.IsDebugMode()")) System.out.println("[engine] " + calls.get(printedCalls));
		}
		List<String> requests = new ArrayList<>(StubServer.requests);
		for (; printedRequests < requests.size(); printedRequests++) System.out.println("[server] " + requests.get(printedRequests));
	}

	/** Starts the launcher activity that the manifest names, installed (its permissions granted), with storage mounted. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(app, info.activityInfo.name);
		return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup();
	}

	/** The host's part: the GL surface created and sized, on the GL thread, as a device does it. */
	static void createSurface(GameActivity activity, int width, int height) throws Exception {
		GameRenderer renderer = renderer(activity);
		onGlThread(activity, () -> {
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, width, height);
		});
	}

	/** Runs the work on the GL thread after what is queued there, waits for it, then runs the UI thread's. */
	static void onGlThread(GameActivity activity, Runnable work) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		((GameSurfaceView) field(activity, "mGLView")).queueEvent(() -> {
			work.run();
			done.countDown();
		});
		if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("GL thread stuck");
		shadowOf(Looper.getMainLooper()).idle();
	}

	static GameRenderer renderer(GameActivity activity) {
		return (GameRenderer) field(activity, "mRenderer");
	}

	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
