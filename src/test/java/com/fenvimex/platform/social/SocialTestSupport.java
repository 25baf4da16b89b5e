package com.fenvimex.platform.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the networks' sign-in steps as their pages or apps would, and collects results. */
final class SocialTestSupport {
    private SocialTestSupport() {
    }

    /** Runs the main looper until done holds; background work posts its results to it. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
        }
    }

    /** Loads a page from the service stand-in as the browser would, and gives where it redirects. */
    static String redirectOf(String url) throws Exception {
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

    /** The web view of the dialog shown last, once it shows. */
    static WebView dialogPage() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Completes the dialog's page: it loads from the stand-in and redirects to the app. */
    static void finishDialogPage() throws Exception {
        WebView web = dialogPage();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirectOf(shadowOf(web).getLastLoadedUrl()));
    }

    /** The activity the sign-in started for its result. */
    static ShadowActivity.IntentForResult started(Activity activity) throws InterruptedException {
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
            // The SDK's login activity, without the Facebook app, shows Facebook's login page.
            ShadowActivity.IntentForResult login = started(activity);
            shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
            ActivityController<LoginActivity> page = Robolectric.buildActivity(LoginActivity.class, login.intent);
            shadowOf(page.get()).setCallingPackage(activity.getPackageName());
            page.setup();
            finishDialogPage();
            await(() -> page.get().isFinishing());
            SocialManager.onActivityResult(login.requestCode, shadowOf(page.get()).getResultCode(),
                    shadowOf(page.get()).getResultIntent());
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
