package com.fenvimex.platform.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.Session;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Drives the networks' sign-in steps as their pages or apps would, and collects results. */
public final class SocialTestSupport {
    private SocialTestSupport() {
    }

    /** The Facebook SDK keeps the first Application it sees, and the active session; Robolectric makes one of each per test. */
    public static void resetFacebook() {
        ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
        Session.setActiveSession(null);
    }

    /** Runs the main looper until done holds; background work posts its results to it. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
        }
    }

    /** Loads a page from the service stand-in as the browser would, and gives where it redirects. */
    public static String redirectOf(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(url, 302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /** POSTs a page's form; where it redirects. */
    public static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return c.getHeaderField("Location");
    }

    /** A new Facebook account's token for the app: the sign-in form of the OAuth dialog sent with the email. */
    public static String facebookToken(String email, String app) throws Exception {
        String dialog = "https://m.facebook.com/v2.2/dialog/oauth?redirect_uri=fbconnect://success&client_id=" + app
                + "&scope=publish_stream";
        return Uri.parse(post(dialog, "email=" + email).replace('#', '?')).getQueryParameter("access_token");
    }

    /** Sends an app request from the token's account to the uid, through the requests dialog. */
    public static void facebookInvite(String token, String app, String to) throws Exception {
        post("https://m.facebook.com/v2.2/dialog/apprequests?redirect_uri=fbconnect://success&message=hi&app_id=" + app
                + "&access_token=" + token + "&to=" + to, "");
    }

    /** A Graph API object, as the token's user reads it. */
    public static JSONObject graph(String path, String token) throws Exception {
        return new JSONObject(read("https://graph.facebook.com/v2.2/" + path + "?access_token=" + token));
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The web view of the dialog shown last, once it shows. */
    public static WebView dialogPage() throws InterruptedException {
        WebView[] page = new WebView[1];
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && (page[0] = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView())) != null);
        return page[0];
    }

    /** Completes the dialog's page: it loads from the stand-in and redirects to the app. */
    static void finishDialogPage() throws Exception {
        WebView web = dialogPage();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirectOf(shadowOf(web).getLastLoadedUrl()));
    }

    /**
     * Acts on the page of the dialog shown last as its user would: sends the page's form with the fields given, or
     * with none (null) follows its Cancel link; where that leads goes back to the dialog.
     */
    public static void answerDialogPage(String form) throws Exception {
        WebView web = dialogPage();
        String url = shadowOf(web).getLastLoadedUrl();
        String page = read(url);
        Matcher m = Pattern.compile(form == null ? "href=\"([^\"]*)\"" : "action=\"([^\"]*)\"").matcher(page);
        assertTrue(page, m.find());
        String target = URI.create(url).resolve(m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&")).toString();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, form == null ? target : post(target, form));
    }

    /**
     * Facebook's sign-in as the SDK's login activity runs it without the Facebook app: its page answered as by
     * answerDialogPage. The login activity, finished with its result.
     */
    public static LoginActivity facebookLogin(Activity caller, ShadowActivity.IntentForResult login, String form) throws Exception {
        ActivityController<LoginActivity> page = Robolectric.buildActivity(LoginActivity.class, login.intent);
        shadowOf(page.get()).setCallingPackage(caller.getPackageName());
        page.setup();
        answerDialogPage(form);
        await(() -> page.get().isFinishing());
        return page.get();
    }

    /** The activity the sign-in started for its result. */
    public static ShadowActivity.IntentForResult started(Activity activity) throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Completes the sign-in of the network as the user accepting it would. */
    static void signIn(SocialManager.SnsType type, Activity activity) throws Exception {
        if (type == SocialManager.SnsType.TYPE_RENREN) {
            ShadowActivity.IntentForResult login = started(activity);
            String redirect = redirectOf(login.intent.getDataString());
            SocialManager.onActivityResult(login.requestCode, Activity.RESULT_OK, new Intent(null, Uri.parse(redirect)));
        } else if (type == SocialManager.SnsType.TYPE_FACEBOOK) {
            ShadowActivity.IntentForResult login = started(activity);
            shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
            LoginActivity page = facebookLogin(activity, login, "email=np@example.com");
            SocialManager.onActivityResult(login.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        } else {
            finishDialogPage();
        }
    }

    /** Each result a manager reports, by job. */
    static final class Results implements SocialManager.Listener {
        final Map<String, Object[]> results = new ConcurrentHashMap<>();

        /** The job's result code and what came with it (user, list or invite). */
        Object[] await(String job) throws InterruptedException {
            SocialTestSupport.await(() -> results.containsKey(job));
            return results.remove(job);
        }

        SocialManager.ResultCode code(String job) throws InterruptedException {
            return (SocialManager.ResultCode) await(job)[0];
        }

        @Override public void onLoginCompleted(SocialManager m, SocialManager.ResultCode c, SocialManager.UserInfo u) {
            results.put("login", new Object[] { c, u });
        }
        @Override public void onLogoutCompleted(SocialManager m, SocialManager.ResultCode c) {
            results.put("logout", new Object[] { c });
        }
        @Override public void onFriendListCompleted(SocialManager m, SocialManager.ResultCode c, List<SocialManager.UserInfo> l) {
            results.put("friends", new Object[] { c, l });
        }
        @Override public void onPublishFeedCompleted(SocialManager m, SocialManager.ResultCode c) {
            results.put("publish", new Object[] { c });
        }
        @Override public void onInviteUserCompleted(SocialManager m, SocialManager.ResultCode c, SocialManager.InviteInfo i) {
            results.put("invite", new Object[] { c, i });
        }
        @Override public void onInviteListCompleted(SocialManager m, SocialManager.ResultCode c, List<SocialManager.InviteInfo> l) {
            results.put("invites", new Object[] { c, l });
        }
        @Override public void onRemoveInviteCompleted(SocialManager m, SocialManager.ResultCode c) {
            results.put("remove", new Object[] { c });
        }
    }
}
