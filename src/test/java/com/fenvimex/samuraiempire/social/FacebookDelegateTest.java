package com.fenvimex.samuraiempire.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.fenvimex.samuraiempire.GameActivity;
import com.fenvimex.stubs.engine.Engine;
import com.fenvimex.stubs.server.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebookDelegateTest {
    private static final String APP = "YOUR_FACEBOOK_APP_ID";
    private GameActivity activity;
    private FacebookDelegate fb;

    @Before
    public void startGame() throws Exception {
        StubServer.start();
        // the SDK keeps the first Application it sees and the active session; Robolectric makes one of each per test
        ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
        Session.setActiveSession(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        fb = FacebookDelegate.getInstance();
        Engine.clear();
    }

    /** The spinner the game shows until its engine starts holds AsyncTask's serial executor: ended here. */
    @After
    public void hideSpinner() {
        activity.hideIndicate();
        idle();
    }

    /** Signs in on the stand-in's OAuth dialog; the answer's parameters (access_token, expires_in, ...). */
    private static Uri signIn(String email, String app, String scope) throws Exception {
        String dialog = "https://m.facebook.com/v2.2/dialog/oauth?redirect_uri=fbconnect://success&client_id=" + app + "&scope=" + scope;
        return Uri.parse(post(dialog, "email=" + email).replace('#', '?'));
    }

    /** POSTs a dialog's form; its redirect. */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return c.getHeaderField("Location");
    }

    private static JSONObject graph(String path, String token) throws Exception {
        try (InputStream in = new URL("https://graph.facebook.com/v2.2/" + path + "?access_token=" + token).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONObject(out.toString("UTF-8"));
        }
    }

    /** The game's login, with the Facebook app (signature not checked, as on an emulator) answering. */
    private void login(Uri answer, int resultCode) throws Exception {
        ShadowBuild.setBrand("generic");
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth"));
        fb.login();
        idle();
        IntentForResult toLogin = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent);
        shadowOf(login.get()).setCallingPackage(activity.getPackageName());
        login.setup();
        IntentForResult toFacebookApp = shadowOf(login.get()).getNextStartedActivityForResult();
        assertEquals("com.facebook.katana", toFacebookApp.intent.getComponent().getPackageName());
        Intent result = null;
        if (answer != null) {
            result = new Intent();
            for (String key : answer.getQueryParameterNames()) result.putExtra(key, answer.getQueryParameter(key));
        }
        shadowOf(login.get()).receiveResult(toFacebookApp.intent, resultCode, result);
        shadowOf(activity).receiveResult(toLogin.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
    }

    private String loginAs(String email) throws Exception {
        Uri answer = signIn(email, APP, "user_about_me,publish_stream,read_stream");
        login(answer, Activity.RESULT_OK);
        await("FacebookDelegate.onLoginResult(false, 0)");
        return answer.getQueryParameter("access_token");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(String line) throws Exception {
        for (int i = 0; i < 200 && !Engine.calls().contains(line); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(line + " not in " + Engine.calls(), Engine.calls().contains(line));
    }

    @Test
    public void loginThroughTheFacebookAppOpensTheSessionWithTheUsersId() throws Exception {
        String token = loginAs("alice@example.com");
        assertEquals(graph("me", token).getString("id"), fb.GetUserID());
        assertTrue(fb.isLoggedIn());
        fb.login();
        await("FacebookDelegate.onLoginResult(true, 0)");
    }

    @Test
    public void logoutClearsTheTokenAndReportsSuccess() throws Exception {
        loginAs("alice@example.com");
        fb.logout();
        await("FacebookDelegate.onLogoutResult(0)");
        assertFalse(fb.isLoggedIn());
        assertNull(Session.openActiveSessionFromCache(activity));
    }

    @Test
    public void aCancelledLoginReportsCanceled() throws Exception {
        login(null, Activity.RESULT_CANCELED);
        await("FacebookDelegate.onLoginResult(false, 3)");
    }

    @Test
    public void aTokenTheGraphRejectsFailsTheLogin() throws Exception {
        login(Uri.parse("fbconnect://success?access_token=forged&expires_in=5184000"), Activity.RESULT_OK);
        await("FacebookDelegate.onLoginResult(false, 1)");
    }

    @Test
    public void getFriendsListsThoseWhoPlayOrThoseWhoDoNot() throws Exception {
        String bob = graph("me", signIn("bob@example.com", APP, "").getQueryParameter("access_token")).getString("id");
        String carol = graph("me", signIn("carol@example.com", "OTHER_APP", "").getQueryParameter("access_token")).getString("id");
        loginAs("alice@example.com");
        fb.getFriends(true);
        await("FacebookDelegate.onGetFriendResult(0)");
        assertTrue(fb.GetFriendsString().contains(bob));
        assertFalse(fb.GetFriendsString().contains(carol));
        Engine.clear();
        fb.getFriends(false);
        await("FacebookDelegate.onGetFriendResult(0)");
        String[] uids = fb.GetFriendsString().split(",");
        assertEquals(uids.length, fb.getFriendInfoNum());
        int at = Arrays.asList(uids).indexOf(carol);
        assertEquals("carol", fb.getFriendInfo(at).getName());
        assertFalse(fb.GetFriendsString().contains(bob));
    }

    @Test
    public void sendMessagePostsToTheFeedOrReportsTheGraphsError() throws Exception {
        loginAs("alice@example.com");
        fb.sendMessage("I won", "Samurai Empire", "caption", "description", "https://example.com/");
        await("FacebookDelegate.onSendMessageResult(0)");
        Engine.clear();
        fb.sendMessage("", null, null, null, null);
        await("FacebookDelegate.onSendMessageResult(1)");
    }

    /** Sends a request to the uid and acts on the requests dialog: "send" (its form) or "back". */
    private void sendRequest(String to, String action) throws Exception {
        fb.sendRequest("Join me", to);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = findWebView(dialog.getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        if (action.equals("back")) {
            dialog.cancel();
        } else {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, post(url, ""));
        }
        idle();
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void sendRequestReportsSuccessCancelOrError() throws Exception {
        String bob = graph("me", signIn("bob@example.com", APP, "").getQueryParameter("access_token")).getString("id");
        loginAs("alice@example.com");
        sendRequest(bob, "send");
        await("FacebookDelegate.onSendRequestResult(0)");
        sendRequest(bob, "back");
        await("FacebookDelegate.onSendRequestResult(3)");
        sendRequest("999", "send");
        await("FacebookDelegate.onSendRequestResult(1)");
    }

    /** Sends an app request from the token's account, through the requests dialog. */
    private static void invite(String token, String to) throws Exception {
        post("https://m.facebook.com/v2.2/dialog/apprequests?redirect_uri=fbconnect://success&message=hi&app_id=" + APP
                + "&access_token=" + token + "&to=" + to, "");
    }

    @Test
    public void clearAllRequestsDeletesThisAppsRequestsOneByOne() throws Exception {
        String dana = graph("me", signIn("dana@example.com", APP, "").getQueryParameter("access_token")).getString("id");
        String bobToken = signIn("bob@example.com", APP, "").getQueryParameter("access_token");
        invite(bobToken, dana);
        invite(bobToken, dana);
        String token = loginAs("dana@example.com");
        assertEquals(2, graph("me/apprequests", token).getJSONArray("data").length());
        fb.clearAllRequests();
        await("FacebookDelegate.onClearAllRequest(0)");
        assertEquals(0, graph("me/apprequests", token).getJSONArray("data").length());
    }

    @Test
    public void aDeleteThatFailsEndsTheClearingWithItsOwnError() throws Exception {
        String token = loginAs("erin@example.com");
        invite(signIn("bob@example.com", APP, "").getQueryParameter("access_token"), graph("me", token).getString("id"));
        String id = graph("me/apprequests", token).getJSONArray("data").getJSONObject(0).getString("id");
        int before = StubServer.requests.size();
        fb.clearAllRequests();
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 100 && !seen.toString().contains("me/apprequests"); i++) {
            Thread.sleep(50);
            seen = new ArrayList<>(StubServer.requests);
            seen = seen.subList(before, seen.size());
        }
        Thread.sleep(1000); // its answer arrives; the game handles it only when the main looper runs
        // meanwhile the request is deleted from another device, before the game's delete
        HttpURLConnection delete = (HttpURLConnection) new URL("https://graph.facebook.com/v2.2/" + id + "?access_token=" + token).openConnection();
        delete.setRequestMethod("DELETE");
        assertEquals(200, delete.getResponseCode());
        await("FacebookDelegate.onClearAllRequest(1)");
        assertFalse(Engine.calls().toString(), Engine.calls().toString().contains("onGetFriendResult"));
    }
}
