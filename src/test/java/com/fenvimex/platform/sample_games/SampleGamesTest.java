/*
 * Robolectric tests that start each sample game activity and check that it joins the platform: it
 * registers as the main activity, serves as config and platform interface, and queues the
 * dashboard. When a login host is given, the background login is awaited through the delegate's
 * log lines. startAndJoin leaves the dashboard intent queued for the test to consume.
 * pauseResumeDestroy ends every test by checking that resume re-registers the activity and that
 * destroy calls System.exit(0), which is turned into an exception. The first test also drives the
 * launcher page's links, a platform notice and the in-app browser.
 */
package com.fenvimex.platform.sample_games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.fenvimex.platform.R;
import com.fenvimex.platform.activity.NBPlatformActivity;
import com.fenvimex.platform.activity.NBPlatformActivityTest;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.data.NBContextManager;
import com.fenvimex.platform.launcher.BrowserBuilder;
import com.fenvimex.platform.launcher.LauncherWebView;
import com.fenvimex.stubs.server.StubServer;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SampleGamesTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test; clearing the log makes logged() see only this test's lines.
		StubServer.start();
		ShadowLog.clear();
	}

	@Test
	public void gameActivityJoinsThePlatformAndItsLauncherOpensAndClosesTheDashboard() throws Exception {
		// The login must report this host in its device info before the test goes on.
		ActivityController<GameActivity> controller = startAndJoin(GameActivity.class, "st-api.platform.example");
		GameActivity game = controller.get();
		// Consumes the dashboard intent that startAndJoin only peeked, and builds a real dashboard
		// from it. Draining its JS messages here means the later startsWith check sees only what
		// the link tap sent.
		NBPlatformActivity dashboard = Robolectric.buildActivity(NBPlatformActivity.class, nextStarted()).setup().get();
		NBPlatformActivityTest.bridge(dashboard).retrieveJsMessages();

		LauncherWebView launcher = LauncherWebView.getInstance(game);
		// The launcher web view is attached directly to the game's content frame.
		assertSame(game.findViewById(android.R.id.content), launcher.getParent());
		assertEquals("file:///android_asset/www/html/html-button.html", shadowOf(launcher).getLastLoadedUrl());
		game.hideGameLauncherView();
		assertEquals(View.GONE, launcher.getVisibility());
		game.showGameLauncherView();
		assertEquals(View.VISIBLE, launcher.getVisibility());

		// The page's two links, followed as the web view does when one is tapped: open, then exit.
		List<String> links = new ArrayList<String>();
		// The \A delimiter makes next() return the whole asset in one token. Every href value is
		// then collected in page order: the first is expected to open the dashboard, the second to
		// close it.
		Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(
				new Scanner(game.getAssets().open("www/html/html-button.html"), "UTF-8").useDelimiter("\\A").next());
		while (href.find()) {
			links.add(href.group(1));
		}
		assertEquals(2, links.size());
		// Cleared again so onDashboardOpened can only come from the tap below.
		ShadowLog.clear();
		// A true result means the launcher's client handles the link itself rather than letting
		// the web view load it.
		assertTrue(shadowOf(launcher).getWebViewClient().shouldOverrideUrlLoading(launcher, links.get(0)));
		assertEquals(NBPlatformActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The dashboard is sent to the contents page on the same host the login reported.
		assertTrue(NBPlatformActivityTest.bridge(dashboard).retrieveJsMessages()
				.startsWith("window.location.href = 'https://st-api.platform.example/contents/index.html#';"));
		assertTrue(logged("NBConnectDelegate.onDashboardOpened"));
		assertTrue(shadowOf(launcher).getWebViewClient().shouldOverrideUrlLoading(launcher, links.get(1)));
		assertTrue(logged("NBConnectDelegate.onDashboardClosed"));
		// Closing brings the existing game back to the front instead of starting a new one; the
		// flag is tested as a bit within the intent's flags.
		Intent front = nextStarted();
		assertEquals(GameActivity.class.getName(), front.getComponent().getClassName());
		assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

		NBConnect.getInstance().getPlatformInterface().onReceivePlatformNotify("Hello from the platform");
		// The notice reaches the game as work posted to the main looper, so the text field only
		// changes after idling.
		ShadowLooper.idleMainLooper();
		assertEquals("Hello from the platform", ((EditText) game.findViewById(R.id.editText1)).getText().toString());

		// Pausing closes the in-app browser.
		BrowserBuilder.OpenUrl(game, "https://st-api.platform.example/news.html", -1, -1, -1, null);
		// Idling lets the browser dialog show before the test asserts on it.
		ShadowLooper.idleMainLooper();
		Dialog browser = ShadowDialog.getLatestDialog();
		assertTrue(browser.isShowing());
		pauseResumeDestroy(controller);
		assertTrue(shadowOf(browser).hasBeenDismissed());
	}

	@Test
	public void nativeGameActivityJoinsThePlatformUnderItsLauncher() throws Exception {
		// Same checks as the first test, under a different login host, without driving the
		// launcher's links.
		ActivityController<NativeGameActivity> controller = startAndJoin(NativeGameActivity.class, "dev2-api.platform.example");
		LauncherWebView launcher = LauncherWebView.getInstance(controller.get());
		assertSame(controller.get().findViewById(android.R.id.content), launcher.getParent());
		assertEquals("file:///android_asset/www/html/html-button.html", shadowOf(launcher).getLastLoadedUrl());
		pauseResumeDestroy(controller);
	}

	@Test
	public void testGameActivityJoinsThePlatformByHand() throws Exception {
		// Its config names no server, so only the joining is seen; its login goes nowhere.
		pauseResumeDestroy(startAndJoin(TestGameActivity.class, null));
	}

	@Test
	public void unityGameActivityJoinsThePlatform() throws Exception {
		pauseResumeDestroy(startAndJoin(UnityGameActivity.class, "dev2-api.platform.example"));
	}

	@Test
	public void unityNativeGameActivityJoinsThePlatform() throws Exception {
		pauseResumeDestroy(startAndJoin(UnityNativeGameActivity.class, "dev.platform.example"));
	}

	/** Starts the sample by an explicit intent; it is the main activity, the config and the notices' receiver,
	 * preloads the dashboard, and the background login hands the listener its device info and id. */
	private static <T extends Activity> ActivityController<T> startAndJoin(Class<T> sample, String loginHost)
			throws Exception {
		// Throws away intents started by earlier tests, so the peek below can only see one this
		// sample started.
		while (nextStarted() != null) {
		}
		// setup() runs create, start and resume, so the join and the dashboard preload have
		// already happened by the next line.
		ActivityController<T> controller = Robolectric.buildActivity(sample, new Intent().setClassName(
				"com.fenvimex.samuraiempire", sample.getName())).setup();
		T activity = controller.get();
		// The three assertSame checks require the sample activity itself to be the main activity,
		// the config and the platform interface.
		assertSame(activity, NBContextManager.getInstance().getMainActivity());
		assertSame(activity, NBConnect.getInstance().getConfig());
		assertSame(activity, NBConnect.getInstance().getPlatformInterface());
		assertTrue(NBConnect.getInstance().getEventListener() instanceof NBConnectDelegate);
		// Peek rather than take, so the intent stays queued for the caller to build the dashboard
		// from.
		assertEquals(NBPlatformActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.peekNextStartedActivity().getComponent().getClassName());
		// A null host skips both waits; the test using it has no server to log in to.
		if (loginHost != null) {
			// The login runs in the background, so this polls for up to 10 s. A single log message
			// must contain both the prefix and the host fragment.
			assertTrue(waitFor(() -> logged("NBConnectDelegate.onReceiveDeviceInfo = ", "\"host\":\"" + loginHost + "\"")));
			// The id is read from NBConnect on each poll, so this passes only once the logged id
			// matches the one NBConnect holds.
			assertTrue(waitFor(() -> logged("NBConnectDelegate.onReceiveFenvimexId = " + NBConnect.getInstance().getFenvimexId())));
		}
		return controller;
	}

	/** Pause and resume (which makes it the main activity again), then destroy, which releases the platform and
	 * ends the process. */
	private static void pauseResumeDestroy(ActivityController<? extends Activity> controller) {
		controller.pause();
		// Clearing the main activity first proves that resume registers it again.
		NBContextManager.getInstance().registerMainActivity(null);
		controller.resume();
		assertSame(controller.get(), NBContextManager.getInstance().getMainActivity());

		SecurityManager previous = System.getSecurityManager();
		// Allows every permission but turns System.exit into a SecurityException carrying the
		// status, so onDestroy cannot end the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			controller.pause().stop().destroy();
			// fail() throws an AssertionError that the catch below also receives; its message then
			// fails the "exit 0" check.
			fail("onDestroy ends the process");
		} catch (Throwable t) {
			// Whatever wraps the exception thrown from the lifecycle call is unwrapped to the root
			// cause, which must carry exit status 0.
			while (t.getCause() != null) {
				t = t.getCause();
			}
			assertEquals("exit 0", t.getMessage());
		} finally {
			// Restored even when an assertion fails, so later tests run under the previous
			// manager.
			System.setSecurityManager(previous);
		}
		assertNull(NBContextManager.getInstance().getMainActivity());
	}

	private static Intent nextStarted() {
		// Removes the intent from the queue and returns null once the queue is empty.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * True only if a single message contains every part. With no parts, any log entry at all
	 * matches; an empty log never does, and a null message matches nothing.
	 */
	private static boolean logged(String... parts) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			boolean all = true;
			for (String part : parts) {
				all &= item.msg != null && item.msg.contains(part);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms for up to 10 s without running the main looper. The last check after
		// the deadline decides the result.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
		}
		return done.getAsBoolean();
	}
}
