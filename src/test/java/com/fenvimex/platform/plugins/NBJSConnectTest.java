/*
 * Tests the NBJSConnect plugin the way the dashboard page calls it: through the Cordova bridge of
 * a preloaded platform activity for a started game. Each exec returns the JavaScript the page
 * would get back. That is a callbackFromNative call with the callback id, success flag, status and
 * message, so results and errors are checked as strings. Side effects are read from the game's
 * recorded notify fields, NBPFData, the engine stub's call list, the stub server's requests and
 * the next started activity.
 */
package com.fenvimex.platform.plugins;

import static com.fenvimex.platform.activity.NBPlatformActivityTest.bridge;
import static com.fenvimex.platform.activity.NBPlatformActivityTest.nextStarted;
import static com.fenvimex.platform.activity.NBPlatformActivityTest.preload;
import static com.fenvimex.platform.activity.NBPlatformActivityTest.startGame;
import static com.fenvimex.platform.activity.NBPlatformActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.fenvimex.NBPFData;
import com.fenvimex.platform.NBPlatformInterface;
import com.fenvimex.platform.R;
import com.fenvimex.platform.activity.NBPlatformActivity;
import com.fenvimex.platform.activity.NBPlatformActivityTest.Game;
import com.fenvimex.stubs.engine.Engine;
import com.fenvimex.stubs.server.StubServer;

import java.net.URL;

import org.apache.cordova.ExposedJsApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NBJSConnectTest {
    private NBPlatformActivity platform;
    private ExposedJsApi page;

    @Before
    public void setUp() throws Exception {
        // The game must be running before the platform activity is preloaded and its bridge is
        // taken.
        startGame();
        platform = preload();
        page = bridge(platform);
        // Drains messages queued while loading, so later exec calls and retrieveJsMessages return
        // only what a test caused.
        page.retrieveJsMessages();
    }

    @Test
    public void pageActionsReachTheGame() throws Exception {
        // A notify with one string argument reaches the game and is answered with status 1 and OK.
        assertEquals("cordova.callbackFromNative(\"c1\",true,1,\"OK\",false);\n",
                page.exec("NBJSConnect", "notify", "c1", "[\"hello\"]"));
        assertEquals("hello", Game.message);

        // The message name is matched to its EMESSAGE constant, and the nested array is passed on
        // as the parameters.
        page.exec("NBJSConnect", "notifyMessage", "c2", "[\"EMESSAGE_SET_BUTTON_BADGE_COUNT\",[\"3\",\"5\"]]");
        assertEquals(NBPlatformInterface.EMESSAGE.EMESSAGE_SET_BUTTON_BADGE_COUNT, Game.type);
        assertEquals("[\"3\",\"5\"]", Game.params.toString());

        // Cleared so the engine call seen below comes from this action.
        Engine.clear();
        page.exec("NBJSConnect", "loggedOutWithNewFenvimexId", "c3", "[\"0000000042\"]");
        assertEquals("0000000042", NBPFData.m_fenvimexID);
        assertTrue(Engine.calls().contains("NBConnectDelegate.LoginedOtherAccount()"));

        StubServer.requests.clear();
        page.exec("NBJSConnect", "registrationCompleted", "c4", "[]");
        // The reward request is sent in the background, so the test polls the stub's request list
        // for up to ten seconds.
        for (long end = System.currentTimeMillis() + 10000; StubServer.requests.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals("POST connect.platform.example /api/registration/reward", StubServer.requests.get(0));

        new URL(shadowOf(webView(platform)).getLastLoadedUrl()).openStream().close(); // the page the dashboard loads is served
        page.exec("NBJSConnect", "closeDashboard", "close", "[]");
        // Closing brings the game activity forward with REORDER_TO_FRONT.
        Intent front = nextStarted();
        assertEquals(Game.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void callsThePluginCannotServeAreAnsweredWithAnError() {
        // An unknown action gets status 7 and INVALID_ACTION; notify with an empty argument array
        // gets status 8 and JSON_EXCEPTION.
        assertEquals("cordova.callbackFromNative(\"c6\",false,7,\"INVALID_ACTION\",false);\n",
                page.exec("NBJSConnect", "noSuchAction", "c6", "[]"));
        assertEquals("cordova.callbackFromNative(\"c7\",false,8,\"JSON_EXCEPTION\",false);\n",
                page.exec("NBJSConnect", "notify", "c7", "[]"));
    }

    @Test
    public void inputPageReturnsTheTypedTextToThePageByOkAndByBack() {
        for (boolean byBack : new boolean[] {false, true}) {
            // inputText answers nothing at once; it opens the input page with the given text, and
            // the 5 limits the result, so typing Samurai comes back as Samur, its first five
            // characters.
            assertEquals("", page.exec("NBJSConnect", "inputText", "in", "[\"Taro\",5]"));
            Intent open = nextStarted();
            assertEquals(NBInputPageActivity.class.getName(), open.getComponent().getClassName());
            NBInputPageActivity input = Robolectric.buildActivity(NBInputPageActivity.class, open).setup().get();
            EditText text = input.findViewById(R.id.plugin_inputText);
            assertEquals("Taro", text.getText().toString());
            text.setText("Samurai");

            // OK and Back are both expected to return the typed text.
            if (byBack) {
                input.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                input.findViewById(R.id.plugin_ok_button).performClick();
            }
            assertTrue(input.isFinishing());
            Intent back = nextStarted();
            assertEquals(NBPlatformActivity.class.getName(), back.getComponent().getClassName());
            // The input page hands its result back by starting the platform activity again;
            // passing that intent to onNewIntent produces the pending callback for the id in.
            platform.onNewIntent(back);
            assertEquals("cordova.callbackFromNative(\"in\",true,1,\"Samur\",false);\n", page.retrieveJsMessages());
        }
    }
}
