package com.fenvimex.samuraiempire;

import static com.fenvimex.samuraiempire.GameStart.createSurface;
import static com.fenvimex.samuraiempire.GameStart.onGlThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.fenvimex.platform.NBPlatformInterface;
import com.fenvimex.NBPFData;
import com.fenvimex.platform.activity.NBPlatformActivity;
import com.fenvimex.samuraiempire.ad.MetapsInterface;
import com.fenvimex.stubs.engine.Engine;
import com.fenvimex.stubs.server.StubServer;
import com.fenvimex.util.ExternalStorageManager;

import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private ActivityController<?> controller;
	private GameActivity activity;

	@Before
	public void launch() throws Exception {
		// Cleared before the launch, not after it, so the launch's calls to the engine (glue,
		// language) stay in the record for the start test.
		Engine.clear();
		controller = GameStart.launch();
		activity = (GameActivity) controller.get();
	}

	@After
	public void stopSpinner() {
		// Hides the start's spinner and then runs what that posts, so the work does not carry over
		// into the next test.
		activity.hideIndicate();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls at most 200 times, 50 ms apart (about 10 seconds), and idles the main looper after
	 * each wait. On timeout it returns without failing, so callers assert the condition again
	 * afterwards.
	 */
	private void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the calls on a thread of their own, as the engine makes them, then the UI thread's work. */
	private void asEngine(Runnable calls) throws Exception {
		Thread engine = new Thread(calls);
		engine.start();
		// The join comes before the idle, so everything the thread posted to the main looper is
		// already queued when the looper runs it.
		engine.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean engineGot(String line) {
		// An exact match against the recorded line format, such as "GameRenderer.touchUp(15.0,
		// 25.0, 0)".
		return Engine.calls().contains(line);
	}

	@Test
	public void startShowsSpinnerUntilTheEngineStartsOnTheSurface() throws Exception {
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof CustomProgressDialog && spinner.isShowing());
		assertTrue(engineGot("GameRenderer.InitAndroidGlue(Activity, AssetManager)"));
		assertTrue(engineGot("PhoneUtil.SetLanguage(en)"));
		assertFalse(engineGot("GameRenderer.InitializeCMain()"));
		idleUntil(() -> StubServer.requests.stream().anyMatch(r -> r.endsWith("/api/device/login")));
		assertTrue(StubServer.requests.stream().anyMatch(r -> r.endsWith("/api/device/login")));
		// Nothing is started before the surface exists.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// 1280 x 720 is landscape: the width is above the height.
		createSurface(activity, 1280, 720);
		idleUntil(() -> !spinner.isShowing());
		assertFalse(spinner.isShowing());
		assertTrue(engineGot("GameRenderer.InitializeCMain()"));
		assertTrue(engineGot("GameRenderer.SetScreenDimensions(1280, 720)"));
		assertEquals(NBPlatformActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// a portrait size is not passed on
		onGlThread(activity, () -> GameStart.renderer(activity).onSurfaceChanged(null, 720, 1280));
		assertFalse(engineGot("GameRenderer.SetScreenDimensions(720, 1280)"));
	}

	@Test
	public void withoutStorageTheSdCardMessageShowsAndTheEngineWaits() throws Exception {
		// Set after the launch, which mounts storage, so the missing card is only seen when the
		// surface is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		createSurface(activity, 1280, 720);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.DLG_SD_CARD_MESG), shadowOf(dialog).getMessage().toString());
		assertFalse(engineGot("GameRenderer.InitializeCMain()"));
	}

	@Test
	public void touchesReachTheEngineByPointer() throws Exception {
		// The view is read by reflection. Its touch events are queued to the GL thread, and each
		// recorded touch carries the pointer index as its last value.
		GameSurfaceView view = (GameSurfaceView) GameStart.field(activity, "mGLView");
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 15, 25, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 15, 25, 0));
		// An empty task on the GL thread. Tasks there run in order, so it returns only after the
		// touches queued before it have reached the engine.
		onGlThread(activity, () -> {});
		assertTrue(Engine.calls().toString(), engineGot("GameRenderer.touchDown(10.0, 20.0, 0)"));
		assertTrue(engineGot("GameRenderer.touchMove(15.0, 25.0, 0)"));
		assertTrue(engineGot("GameRenderer.touchUp(15.0, 25.0, 0)"));
	}

	@Test
	public void backGoesToTheEngineFirstThenTheQuitDialog() throws Exception {
		// The key is consumed. The engine's back handler runs on the GL thread, and the quit
		// dialog appears after it.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		onGlThread(activity, () -> {});
		assertTrue(engineGot("GameRenderer.OnBackButton()"));
		AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dlg_quit_mesg), shadowOf(quit).getMessage().toString());
	}

	/**
	 * Opens the input dialog with the given text and checks that input is marked as started before
	 * the dialog is returned.
	 */
	private AlertDialog prompt(String shown) {
		activity.PromptUserInput(shown, true);
		assertTrue(activity.IsInputStarted());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void textPromptReturnsTrimmedTextNullOrTheShownTextOnCancel() throws Exception {
		AlertDialog dialog = prompt("name");
		((EditText) shadowOf(dialog).getView()).setText("  Musashi ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog = prompt("name");
		((EditText) shadowOf(dialog).getView()).setText("   ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog = prompt("name");
		((EditText) shadowOf(dialog).getView()).setText("changed");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		onGlThread(activity, () -> {});
		// With all three dialogs closed, input is no longer in progress.
		assertFalse(activity.IsInputStarted());
		assertEquals("[GameRenderer.SetUserInputResult(Musashi), GameRenderer.SetUserInputResult(null), "
				+ "GameRenderer.SetUserInputResult(name)]", Engine.calls().stream()
				.filter(l -> l.startsWith("GameRenderer.SetUserInputResult")).toList().toString());
	}

	@Test
	public void backInThePromptSendsNullOnce() throws Exception {
		AlertDialog dialog = prompt("name");
		// Both the down and the up event go to the dialog. The count of exactly one null result
		// checks that one back press is not reported twice.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		onGlThread(activity, () -> {});
		assertEquals(1, Engine.calls().stream().filter(l -> l.equals("GameRenderer.SetUserInputResult(null)")).count());
	}

	@Test
	public void emailUrlAndClipboard() {
		activity.SendEmail("Help", "body");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// SendEmail wraps its mail intent in a chooser, so the subject is on the inner intent.
		assertEquals("Help", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
		activity.OpenUrl("https://platform.example/news");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://platform.example/news", view.getDataString());
		activity.CopyToClipboard("code 42");
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("code 42", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void webViewFollowsTheEngine() throws Exception {
		RelativeLayout root = activity.findViewById(R.id.game_root_view);
		// These calls are made off the UI thread, as the engine makes them. The view work they
		// post runs when asEngine idles the looper.
		asEngine(() -> {
			activity.webviewInitialize();
			activity.webviewSetFrame(10, 20, 300, 200);
			activity.webviewOpenUrl("https://platform.example/a", false);
		});
		// The web view is added as the root layout's last child.
		WebView web = (WebView) root.getChildAt(root.getChildCount() - 1);
		RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) web.getLayoutParams();
		// The frame (10, 20, 300, 200) is x, y, width and height, and becomes the left margin, top
		// margin, width and height.
		assertEquals("10,20,300,200", frame.leftMargin + "," + frame.topMargin + "," + frame.width + "," + frame.height);
		assertEquals("https://platform.example/a", shadowOf(web).getLastLoadedUrl());
		// Gives the view a history, so going back is possible.
		shadowOf(web).setCanGoBack(true);
		asEngine(() -> {
			activity.webviewGoBack();
			activity.webviewReload();
		});
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// Called on the test thread and followed by an idle. The view is then gone from the root,
		// so its index is -1.
		activity.webviewClose();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, root.indexOfChild(web));
	}

	@Test
	public void localNotificationPostsAfterItsDelayAndClearDropsPending() throws Exception {
		while (shadowOf(activity).getNextStartedService() != null); // the start's own (push)
		activity.addLocalNotification("later", 3600);
		Intent later = shadowOf(activity).getNextStartedService();
		// "when" is an absolute time in milliseconds. A delay of 3600 s gives about now +
		// 3,600,000, and the bound of now + 3,500,000 leaves slack for the test's own time.
		assertTrue(later.getLongExtra("when", 0) > System.currentTimeMillis() + 3500 * 1000L);
		activity.addLocalNotification("now", 0);
		Intent now = shadowOf(activity).getNextStartedService();
		activity.clearLocalNotification();
		Intent clear = shadowOf(activity).getNextStartedService();

		LocalNotificationService service = Robolectric.buildService(LocalNotificationService.class).create().get();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		service.onStart(later, 1);
		service.onStart(now, 2);
		idleUntil(() -> shadowOf(nm).size() > 0);
		// Only the zero-delay notice is posted, while the one an hour away is pending.
		assertEquals(1, shadowOf(nm).size());
		service.onStart(clear, 3);
		// Clearing makes the service stop itself, and the pending notice is never posted, so the
		// count stays 1.
		idleUntil(() -> shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void freeSpaceOfACardWithOver4GbFreeIsReportedInFull() {
		// 1,048,577 blocks of 4096 bytes: 4 GiB and one block
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1048577, 1048577);
		// 1,048,577 x 4096 = 4,294,971,392, above the 32-bit range, so the result matches only if
		// the free space is kept as a long throughout.
		assertEquals(1048577L * 4096, ExternalStorageManager.GetFreeSpace());
	}

	@Test
	public void badgeNoticeReachesTheEngine() throws Exception {
		// Each entry can hold several counts: "[3 5]" gives 3 and 5, "x" gives none and "7" gives
		// 7, reported in the given order.
		activity.onReceivePlatformNotify(NBPlatformInterface.EMESSAGE.EMESSAGE_SET_BUTTON_BADGE_COUNT, new JSONArray("[\"[3 5]\", \"x\", \"7\"]"));
		assertEquals("[GameActivity.SetBadgeCount(3), GameActivity.SetBadgeCount(5), GameActivity.SetBadgeCount(7)]",
				Engine.calls().stream().filter(l -> l.startsWith("GameActivity.SetBadgeCount")).toList().toString());
	}

	@Test
	public void metapsReportsInstallsOnceThePlatformIdIsKnownAndOpensTheOfferWall() throws Exception {
		MetapsInterface metaps = MetapsInterface.getInstance();
		idleUntil(metaps::isOfferEnabled);
		createSurface(activity, 1280, 720);
		// Setting the last update time to 0 makes the update due on the next frame.
		ReflectionHelpers.setField(metaps, "mUpdateTime", 0L);
		// Cleared here, so only the logs from the two frames and the offer are counted.
		ShadowLog.clear();
		onGlThread(activity, () -> GameStart.renderer(activity).onDrawFrame(null));
		// A second frame with no second install report in the log shows that the report is made
		// once.
		onGlThread(activity, () -> GameStart.renderer(activity).onDrawFrame(null));
		metaps.offer();
		List<String> logs = ShadowLog.getLogsForTag("Metaps").stream().map(l -> l.msg).toList();
		assertEquals("[install report, offer wall for " + NBPFData.m_fenvimexID + " (live)]", logs.toString());
	}

	@Test
	public void networkStateNamesTheActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		// newInstance takes no type name, so it is set by reflection. getNetworkState reports this
		// name, and reports "none" when there is no active network.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		assertEquals("WIFI", activity.getNetworkState());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("none", activity.getNetworkState());
	}
}
