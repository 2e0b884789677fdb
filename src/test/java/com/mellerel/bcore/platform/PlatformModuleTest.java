/*
 * Drives the platform module through the shared BCoreModuleManager against ChannelSdk, covering
 * login, pay, logout, domestic and foreign exit, held delivery while paused, and extra results.
 * Each result reaches the OnModuleListener registered in setUp as the function name, a space and a
 * JSON body. The results list collects these strings, and awaitResult takes one out and parses it.
 * Before each test, setUp resets the foreign flag and channel exit type and re-inits the manager
 * on a fresh Activity.
 */
package com.mellerel.bcore.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvano.bcore.base.BCoreModuleManager;
import com.elvano.bcore.base.BCoreUrls;
import com.elvano.bcore.base.OnModuleListener;
import com.mellerel.bcore.platform.internal.PlatformData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import standin.channel.ChannelSdk;
import testing.Await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlatformModuleTest {
    /**
     * Locked by awaitResult while it scans and removes entries.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    private BCoreModuleManager manager;
    private Activity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        BCoreUrls.getInstance().setForeign(false);
        // Exit type 105 applies to every test that does not set its own.
        ChannelSdk.getInstance().setExitType(105);
        manager = BCoreModuleManager.getInstance();
        manager.attachBaseContext(app, app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.init(activity, new HashMap<String, String>(), new OnModuleListener() {
            public void onModule(String module, String function, String result) {
                // Every callback must arrive on the main looper; a call from any other thread
                // fails this assertion inside the listener.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                results.add(function + " " + result);
            }
        });
    }

    /**
     * Waits until some entry starts with the function name and a space, then removes the first
     * such entry and parses the rest; for example "login {...}" loses its first 6 characters.
     * Removing the entry lets a second call of the same function wait for its own answer. The loop
     * returns right after the removal, so iteration never continues past it.
     */
    private JSONObject awaitResult(final String function) throws Exception {
        Await.until(function, () -> { 
            synchronized (results) {
                return results.stream().anyMatch(r -> r.startsWith(function + " "));
            }
        });
        synchronized (results) {
            for (String r : results) {
                if (r.startsWith(function + " ")) {
                    results.remove(r);
                    return JSON.parseObject(r.substring(function.length() + 1));
                }
            }
        }
        return null;
    }

    @Test
    public void loginPayAndLogoutAnswerOnTheUiThread() throws Exception {
        // Login answers code 1 with uid 10001, stores player10001 as the stats username and shows
        // the channel float window; logout later answers code 1, clears the stats and hides the
        // window.
        manager.callFunction("platform", "login", null);
        JSONObject login = awaitResult("login");
        assertEquals(1, login.getIntValue("code"));
        assertEquals("10001", login.getJSONObject("data").getString("uid"));
        assertEquals("player10001", PlatformData.getInstance().getStatsData().get("username"));
        assertTrue(ChannelSdk.getInstance().isFloatWindowShown());

        // Pay with an empty parameter map answers code 0.
        manager.callFunction("platform", "pay", new HashMap<String, Object>());
        assertEquals(0, awaitResult("pay").getIntValue("code"));

        manager.callFunction("platform", "logout", null);
        assertEquals(1, awaitResult("logout").getIntValue("code"));
        assertTrue(PlatformData.getInstance().getStatsData().isEmpty());
        assertFalse(ChannelSdk.getInstance().isFloatWindowShown());
    }

    @Test
    public void callbacksWaitWhileTheActivityIsPaused() throws Exception {
        // While paused, a result is held: nothing arrives in 600 ms, and it is delivered after
        // onResume.
        manager.onPause();
        manager.callFunction("platform", "logout", null);
        Await.idle(600);
        assertTrue(results.isEmpty());
        manager.onResume();
        assertEquals(1, awaitResult("logout").getIntValue("code"));
    }

    @Test
    public void domesticExitAsksWithItsOwnDialog() throws Exception {
        // On the domestic setting, exit shows an AlertDialog; its negative button answers code
        // -142 and leaves the Activity running.
        manager.callFunction("platform", "exit", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(-142, awaitResult("exit").getIntValue("code"));
        assertFalse(activity.isFinishing());

        // Verbose BCore logging lets the exit callback's log line be checked below.
        ShadowLog.setLoggable("BCore", Log.VERBOSE);
        manager.callFunction("platform", "exit", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button finishes the Activity and logs the exit result with code 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the game finishing", activity::isFinishing);
        assertTrue(ShadowLog.getLogsForTag("BCore").stream().anyMatch(l -> l.msg.equals("moduleCallback: exit, 1, exit success")));
    }

    @Test
    public void foreignExitMapsTheChannelAnswer() throws Exception {
        // With foreign set, exit follows the channel's exit type: 103 answers code 1, 104 answers
        // -141, and no dialog is shown.
        BCoreUrls.getInstance().setForeign(true);
        ChannelSdk.getInstance().setExitType(103);
        manager.callFunction("platform", "exit", null);
        assertEquals(1, awaitResult("exit").getIntValue("code"));
        ChannelSdk.getInstance().setExitType(104);
        manager.callFunction("platform", "exit", null);
        assertEquals(-141, awaitResult("exit").getIntValue("code"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void extraResultsNestFastjsonDataAndFallBackWithout() throws Exception {
        // A fastjson JSONObject is nested as the data object, a plain value such as 42 becomes the
        // data value, and null data leaves the key out.
        JSONObject data = new JSONObject();
        data.put("level", 3);
        PlatformCallbackHandler.getInstance().callExtraResult("share", 1, "ok", data);
        assertEquals(3, awaitResult("share").getJSONObject("data").getIntValue("level"));

        PlatformCallbackHandler.getInstance().callExtraResult("rank", 1, "ok", 42);
        assertEquals(42, awaitResult("rank").getIntValue("data"));

        PlatformCallbackHandler.getInstance().callExtraResult("quit", 0, "no", null);
        assertFalse(awaitResult("quit").containsKey("data"));
    }
}
