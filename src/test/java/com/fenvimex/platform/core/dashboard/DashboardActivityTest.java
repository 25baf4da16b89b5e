package com.fenvimex.platform.core.dashboard;

import static com.fenvimex.platform.NpTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.NpTesting;
import com.fenvimex.platform.R;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.core.animation.ScrollAnimation;
import com.fenvimex.platform.core.dialog.IndicatorDialog;
import com.fenvimex.stubs.server.NpPlatformRoutes;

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
    private final NpTesting.Recorder game = new NpTesting.Recorder();

    /** The game connects and launches the dashboard; the system starts it. */
    private DashboardActivity open() throws Exception {
        Activity host = NpTesting.connect(game);
        FenvimexPlatform.launchDashboard();
        await(() -> game.events.contains("onDashboardOpened"));
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        awaitPage(dashboard, 3);
        return dashboard;
    }

    /** Waits until the page is the only one shown and the indicator is down. */
    private static void awaitPage(DashboardActivity dashboard, int contentId) throws InterruptedException {
        ViewGroup base = (ViewGroup) dashboard.findViewById(R.id.nbpf_content_base);
        await(() -> base.getChildCount() == 1 && ((DashboardContentView) base.getChildAt(0)).getContentId() == contentId
                && !busy());
    }

    private static boolean busy() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof IndicatorDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickButton(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.stream().filter(v -> v instanceof Button).findFirst().get().performClick();
    }

    private static String alertMessage(String expected) throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(expected));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        alert.dismiss();
        return message;
    }

    @Test
    public void headerTabsAndBackWalkThePagesThenClose() throws Exception {
        DashboardActivity dashboard = open();
        String id = FenvimexPlatform.getConnection().getFenvimexId();
        assertEquals("Welcome, Player " + id.substring(6), text(dashboard, R.id.nbpf_lbl_welcome));
        assertEquals("ID: " + id, text(dashboard, R.id.nbpf_lbl_id));
        assertEquals(View.GONE, dashboard.findViewById(R.id.nbpf_linkage_icon_twitter).getVisibility());

        dashboard.findViewById(R.id.nbpf_btn_migration).performClick();
        awaitPage(dashboard, 4);
        assertEquals(dashboard.getColor(R.color.nbpf_color_button_font),
                ((Button) dashboard.findViewById(R.id.nbpf_btn_migration)).getCurrentTextColor());
        dashboard.findViewById(R.id.nbpf_btn_support).performClick();
        awaitPage(dashboard, 5);
        clickButton(dashboard.findViewById(R.id.nbpf_content_base), "Contact support");
        awaitPage(dashboard, 2);

        for (int contentId : new int[] {5, 4, 3}) {
            dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            awaitPage(dashboard, contentId);
        }
        dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void faqShowsTheServersCategoriesAndAnswers() throws Exception {
        DashboardActivity dashboard = open();
        dashboard.findViewById(R.id.nbpf_btn_support).performClick();
        awaitPage(dashboard, 5);

        ArrayList<View> found = new ArrayList<>();
        View page = dashboard.findViewById(R.id.nbpf_content_base);
        for (String text : new String[] {"Account", "Payment", "I paid but got nothing.", "contact support."}) {
            page.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            assertTrue(text, !found.isEmpty());
            found.clear();
        }
        clickButton(page, "Payment");
        DashboardContentView faq = (DashboardContentView) ((ViewGroup) page).getChildAt(0);
        assertTrue(faq.mScrollView.getAnimation() instanceof ScrollAnimation);
    }

    @Test
    public void ticketWithItsFieldsReachesTheServer() throws Exception {
        DashboardActivity dashboard = open();
        dashboard.findViewById(R.id.nbpf_btn_support).performClick();
        awaitPage(dashboard, 5);
        clickButton(dashboard.findViewById(R.id.nbpf_content_base), "Contact support");
        awaitPage(dashboard, 2);
        ((EditText) dashboard.findViewById(R.id.nbpf_edit_support_email)).setText("player@example.com");
        ((Spinner) dashboard.findViewById(R.id.nbpf_spinner_support_category)).setSelection(2);
        ((EditText) dashboard.findViewById(R.id.nbpf_edit_support_description)).setText("It crashes\nat start");
        int sent = NpPlatformRoutes.tickets.size();

        dashboard.findViewById(R.id.nbpf_btn_support_send).performClick();

        assertEquals("Your request was sent.", alertMessage("sent"));
        JSONObject ticket = NpPlatformRoutes.tickets.get(sent);
        assertEquals("player@example.com", ticket.getString("emails"));
        assertEquals("Bug", ticket.getString("category"));
        assertEquals("\"It crashes\\\\nat start\"", ticket.getString("description"));
        assertEquals(FenvimexPlatform.getConnection().getFenvimexId(), ticket.getString("fenvimex_id"));
    }

    @Test
    public void takingAnAccountOverSwitchesItAndClosingLogsOut() throws Exception {
        DashboardActivity dashboard = open();
        NPConnection other = NpTesting.otherDevice();
        String[] code = new String[1];
        other.requestMigrationCode((result, c) -> code[0] = c);
        await(() -> code[0] != null);
        dashboard.findViewById(R.id.nbpf_btn_migration).performClick();
        awaitPage(dashboard, 4);
        EditText edit = (EditText) dashboard.findViewById(R.id.nbpf_edit_migration_code);

        edit.setText("WRONG");
        dashboard.findViewById(R.id.nbpf_btn_migration_take).performClick();
        assertTrue(alertMessage("(2-404)").startsWith("A network error occurred"));
        edit.setText(code[0]);
        dashboard.findViewById(R.id.nbpf_btn_migration_take).performClick();
        alertMessage("now plays");
        await(() -> text(dashboard, R.id.nbpf_lbl_id).equals("ID: " + other.getFenvimexId()));

        game.events.clear();
        dashboard.findViewById(R.id.nbpf_btn_close).performClick();
        assertTrue(dashboard.isFinishing());
        FenvimexPlatform.onActivityResult(FenvimexPlatform.REQUEST_LAUNCH_DASHBOARD, Activity.RESULT_CANCELED, null);
        await(() -> game.events.size() == 2);
        assertEquals(Arrays.asList("onDashboardClosed", "onLoggedOut"), game.events);
    }

    @Test
    public void pageThatCannotLoadShowsTheErrorWithItsCode() throws Exception {
        FenvimexPlatform.shutdown();
        FenvimexPlatform.initialize(Robolectric.buildActivity(Activity.class).setup().get(), new NPConfig(), game);

        Robolectric.buildActivity(DashboardActivity.class).setup();

        assertEquals("A network error occurred (1-0). Please try again later.", alertMessage("(1-0)"));
    }
}
