/*
 * Drives the dashboard screen under Robolectric against the stub server. open() connects the
 * recording game, sets the Weibo keys, launches the dashboard and builds the activity from the
 * intent the host started for a result, then waits for page 3. Page changes and server calls
 * finish asynchronously, so the tests click header buttons, page buttons and Back and then poll
 * through the shared helpers. Those helpers wait until exactly one page is shown and no indicator
 * dialog is up. Server-side effects are read from the stub's recorded tickets, and game callbacks
 * from the recorder's event list.
 */
package com.fenvimex.platform.core.dashboard;

import static com.fenvimex.platform.NpTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.NpTesting;
import com.fenvimex.platform.R;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.core.animation.ScrollAnimation;
import com.fenvimex.platform.core.dialog.IndicatorDialog;
import com.fenvimex.platform.social.weibo.WeiboManager;
import com.fenvimex.stubs.server.NpPlatformRoutes;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * Records the game's callbacks by name in events; tests wait on it, and one clears it so that
     * only the callbacks that follow are checked.
     */
    private final NpTesting.Recorder game = new NpTesting.Recorder();

    /** The game (which links Weibo) connects and launches the dashboard; the system starts it. */
    private DashboardActivity open() throws Exception {
        Activity host = NpTesting.connect(game);
        // Both Weibo keys are set after connecting and before launchDashboard, so they are in the
        // config when the dashboard opens.
        FenvimexPlatform.getConfig().setSnsKey(WeiboManager.APP_KEY, "wb-key");
        FenvimexPlatform.getConfig().setSnsKey(WeiboManager.CALLBACK_URL, "app://weibo");
        FenvimexPlatform.launchDashboard();
        // The launch has to reach the game before the started intent is read, so this waits for
        // onDashboardOpened.
        await(() -> game.events.contains("onDashboardOpened"));
        // Plays the system's part: the intent the host passed to startActivityForResult is taken,
        // and the activity is built from it and brought to resumed by setup().
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        // 3 is the content id of the page the dashboard shows first.
        awaitPage(dashboard, 3);
        return dashboard;
    }

    /** Waits until the page is the only one shown and the indicator is down. */
    private static void awaitPage(DashboardActivity dashboard, int contentId) throws InterruptedException {
        ViewGroup base = (ViewGroup) view(dashboard, R.id.nbpf_content_base);
        // The wait needs exactly one child with the expected id and no busy indicator, so both the
        // page switch and its loading have ended; a count of two or a different id keeps it
        // polling.
        await(() -> base.getChildCount() == 1 && ((DashboardContentView) base.getChildAt(0)).getContentId() == contentId
                && !busy());
    }

    private static boolean busy() {
        // The list still holds dialogs shown earlier, so isShowing narrows it to an indicator that
        // is still on screen.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof IndicatorDialog && d.isShowing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The views under root whose text holds the given text. */
    private static ArrayList<View> views(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    private static void clickButton(View root, String text) {
        // Only a Button counts, so labels that merely contain the text are skipped;
        // findFirst().get() throws if no button holds the text, which fails the test at once.
        views(root, text).stream().filter(v -> v instanceof Button).findFirst().get().performClick();
    }

    private static String alertMessage(String expected) throws InterruptedException {
        // Waits on a fragment of the message, so a test need not know the whole text up front;
        // after dismissing, the full message is returned so the caller can assert it exactly.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(expected));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void headerTabsAndBackWalkThePagesThenClose() throws Exception {
        DashboardActivity dashboard = open();
        String id = FenvimexPlatform.getConnection().getFenvimexId();
        // The welcome label shows the id from its seventh character on; for an id 0000000042 it
        // would read Welcome, Player 0042.
        assertEquals("Welcome, Player " + id.substring(6), text(dashboard, R.id.nbpf_lbl_welcome));
        assertEquals("ID: " + id, text(dashboard, R.id.nbpf_lbl_id));
        assertEquals(View.GONE, view(dashboard, R.id.nbpf_linkage_icon_twitter).getVisibility());

        // Header walk: migration is page 4, support is page 5, and support's Contact support
        // button opens page 2; the Back loop below must retrace these pages.
        view(dashboard, R.id.nbpf_btn_migration).performClick();
        awaitPage(dashboard, 4);
        assertEquals(dashboard.getColor(R.color.nbpf_color_button_font),
                ((Button) view(dashboard, R.id.nbpf_btn_migration)).getCurrentTextColor());
        view(dashboard, R.id.nbpf_btn_support).performClick();
        awaitPage(dashboard, 5);
        ViewGroup base = (ViewGroup) view(dashboard, R.id.nbpf_content_base);
        // Payment appears twice under the page, one of them the button clicked below, while the
        // closing advice text appears once.
        assertEquals(2, views(base, "Payment").size());
        assertEquals(1, views(base, "if the item is still missing, contact support.").size());
        clickButton(base, "Payment");
        // Clicking Payment starts a ScrollAnimation on the page's scroll view and does not change
        // the page.
        assertTrue(((DashboardContentView) base.getChildAt(0)).mScrollView.getAnimation() instanceof ScrollAnimation);
        clickButton(base, "Contact support");
        awaitPage(dashboard, 2);

        // Each Back steps back one visited page, from 2 to 5 to 4 to 3; a Back on the first page
        // finishes the activity instead.
        for (int contentId : new int[] {5, 4, 3}) {
            dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            awaitPage(dashboard, contentId);
        }
        dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void linkingWeiboShowsItLinkedOnThePageAndInTheHeader() throws Exception {
        DashboardActivity dashboard = open();
        clickButton(view(dashboard, R.id.nbpf_content_base), "Link Weibo");

        // The Weibo login opens a dialog of its own, so the indicator is skipped; the latest
        // dialog then holds the WebView as the first child of its content.
        await(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof IndicatorDialog));
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // Plays the browser's part: the authorize URL the WebView loaded is fetched from the stub
        // server without following redirects, and the Location it answers with is handed to the
        // WebView client as the next navigation.
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        authorize.setInstanceFollowRedirects(false);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, authorize.getHeaderField("Location"));

        // Once linked, the header's Weibo icon turns visible, the page's Weibo entry reads linked
        // and is disabled, and the Twitter icon stays hidden.
        await(() -> view(dashboard, R.id.nbpf_linkage_icon_weibo).getVisibility() == View.VISIBLE);
        assertFalse(views(view(dashboard, R.id.nbpf_content_base), "Weibo: linked").get(0).isEnabled());
        assertEquals(View.GONE, view(dashboard, R.id.nbpf_linkage_icon_twitter).getVisibility());
    }

    @Test
    public void ticketWithItsFieldsReachesTheServer() throws Exception {
        DashboardActivity dashboard = open();
        // nextContent(2) goes to the ticket form directly, without passing through the support
        // page.
        dashboard.nextContent(2);
        awaitPage(dashboard, 2);
        ((EditText) view(dashboard, R.id.nbpf_edit_support_email)).setText("player@example.com");
        ((Spinner) view(dashboard, R.id.nbpf_spinner_support_category)).setSelection(2);
        ((EditText) view(dashboard, R.id.nbpf_edit_support_description)).setText("It crashes\nat start");
        // The stub's ticket list is shared by all tests, so its size before sending is the index
        // of this test's ticket.
        int sent = NpPlatformRoutes.tickets.size();

        view(dashboard, R.id.nbpf_btn_support_send).performClick();

        // Reading the ticket after the success alert relies on the request having reached the stub
        // by then.
        assertEquals("Your request was sent.", alertMessage("sent"));
        JSONObject ticket = NpPlatformRoutes.tickets.get(sent);
        assertEquals("player@example.com", ticket.getString("emails"));
        // Spinner position 2 is expected to arrive as the category Bug.
        assertEquals("Bug", ticket.getString("category"));
        // The description is expected in quotes, with its line break written as an escaped
        // backslash-n sequence, as the doubled escapes in the literal spell out.
        assertEquals("\"It crashes\\\\nat start\"", ticket.getString("description"));
    }

    @Test
    public void takingAnAccountOverSwitchesItAndClosingLogsOut() throws Exception {
        DashboardActivity dashboard = open();
        // A second connection acts as another device; the one-element array lets the callback
        // lambda hand the code back.
        NPConnection other = NpTesting.otherDevice();
        String[] code = new String[1];
        other.requestMigrationCode((result, c) -> code[0] = c);
        await(() -> code[0] != null);
        view(dashboard, R.id.nbpf_btn_migration).performClick();
        awaitPage(dashboard, 4);
        ((EditText) view(dashboard, R.id.nbpf_edit_migration_code)).setText(code[0]);

        view(dashboard, R.id.nbpf_btn_migration_take).performClick();
        // The take-over alert must appear and be dismissed before the header is checked; the
        // header then shows the other device's id.
        alertMessage("now plays");
        await(() -> text(dashboard, R.id.nbpf_lbl_id).equals("ID: " + other.getFenvimexId()));

        // Cleared so that only the callbacks caused by closing are counted.
        game.events.clear();
        view(dashboard, R.id.nbpf_btn_close).performClick();
        // Plays the system's part by handing the canceled dashboard result to the platform, which
        // turns the close into game callbacks.
        FenvimexPlatform.onActivityResult(FenvimexPlatform.REQUEST_LAUNCH_DASHBOARD, Activity.RESULT_CANCELED, null);
        await(() -> game.events.size() == 2);
        // After a take-over, closing reports the close and then a logout, in that order.
        assertEquals(Arrays.asList("onDashboardClosed", "onLoggedOut"), game.events);
    }

    @Test
    public void pageThatCannotLoadShowsTheErrorWithItsCode() throws Exception {
        // Restarts the platform with a fresh config and no connection, then builds the dashboard
        // without a launch intent; its first page load fails, and the alert carries the error code
        // (1-0).
        FenvimexPlatform.shutdown();
        FenvimexPlatform.initialize(Robolectric.buildActivity(Activity.class).setup().get(), new NPConfig(), game);

        Robolectric.buildActivity(DashboardActivity.class).setup();

        assertEquals("A network error occurred (1-0). Please try again later.", alertMessage("(1-0)"));
    }
}
