/*
 * Checks that push calls through the shared BCoreModuleManager reach the configured provider only
 * after init, and that six lifecycle hooks reach the push base in order. It also checks that a
 * config listing two providers stops dispatch. Tests run in name order because both use the same
 * singleton manager and the static RecordingPush.calls list, which the second test reads relative
 * to its starting size.
 */
package com.elvano.bcore;

import android.app.Activity;
import android.app.Application;

import com.elvano.bcore.base.BCoreModuleManager;
import com.elvano.bcore.module.push.PushModule;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.push.RecordingPush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushModuleTest {
    /**
     * The provider records this map as "{alias=u1}" after the function name.
     */
    private final Map<String, Object> params = Collections.<String, Object>singletonMap("alias", "u1");

    @Test
    public void a_configuredProviderIsReachedOnlyAfterInit() {
        Application app = RuntimeEnvironment.getApplication();
        BCoreModuleManager manager = BCoreModuleManager.getInstance();
        manager.attachBaseContext(app, app);

        // Before init the call returns null and reaches no provider.
        assertNull(manager.callFunction("push", "registerPush", params));
        assertTrue(RecordingPush.calls.isEmpty());

        manager.init(Robolectric.buildActivity(Activity.class).setup().get(), new HashMap<String, String>(), null);
        manager.callFunction("push", "registerPush", params);
        manager.callFunction("push", "bindUser", params);
        manager.callFunction("push", "receiveRemoteNotification", params);
        assertEquals(Arrays.asList("registerPush {alias=u1}", "bindUser {alias=u1}",
                "receiveRemoteNotification {alias=u1}"), RecordingPush.calls);

        // Clears earlier logs so only the hooks triggered below are collected.
        ShadowLog.clear();
        manager.onStart();
        manager.onResume();
        manager.onPause();
        manager.onStop();
        manager.onRestart();
        manager.onDestroy();
        List<String> hooks = new ArrayList<String>();
        // Keeps BCore messages that start with "PushBase", which must appear once per hook in the
        // order the manager received them.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BCore")) {
            if (item.msg.startsWith("PushBase")) {
                hooks.add(item.msg);
            }
        }
        assertEquals(Arrays.asList("PushBase onStart", "PushBase onResume", "PushBase onPause", "PushBase onStop",
                "PushBase onRestart", "PushBase onDestroy"), hooks);
    }

    @Test
    public void b_twoProvidersForbidTheModule() {
        Application app = RuntimeEnvironment.getApplication();
        BCoreModuleManager manager = BCoreModuleManager.getInstance();
        manager.attachBaseContext(app, app);
        manager.init(Robolectric.buildActivity(Activity.class).setup().get(), new HashMap<String, String>(), null);
        // Counted from the current size since the first test may already have added calls.
        int before = RecordingPush.calls.size();
        manager.callFunction("push", "registerPush", params);
        assertEquals(before + 1, RecordingPush.calls.size());

        // Reattaching the push module with the same provider listed twice leaves the count
        // unchanged, so the next registerPush is not dispatched.
        String jar = "{\"sdk_id\":\"1\",\"jar_name\":\"standin.push.RecordingPush\"}";
        PushModule.getInstance().attachBaseContext(app, app, "{\"sdk_list\":[" + jar + "," + jar + "]}");
        manager.callFunction("push", "registerPush", params);
        assertEquals(before + 1, RecordingPush.calls.size());
    }
}
