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

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.push.RecordingPush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushModuleTest {
    private final Map<String, Object> params = Collections.<String, Object>singletonMap("alias", "u1");

    @Test
    public void a_configuredProviderIsReachedOnlyAfterInit() {
        Application app = RuntimeEnvironment.getApplication();
        BCoreModuleManager manager = BCoreModuleManager.getInstance();
        manager.attachBaseContext(app, app);

        assertNull(manager.callFunction("push", "registerPush", params));
        assertTrue(RecordingPush.calls.isEmpty());

        manager.init(Robolectric.buildActivity(Activity.class).setup().get(), new HashMap<String, String>(), null);
        manager.callFunction("push", "registerPush", params);
        manager.callFunction("push", "bindUser", params);
        manager.callFunction("push", "receiveRemoteNotification", params);
        assertEquals(Arrays.asList("registerPush {alias=u1}", "bindUser {alias=u1}",
                "receiveRemoteNotification {alias=u1}"), RecordingPush.calls);
    }

    @Test
    public void b_twoProvidersForbidTheModule() {
        Application app = RuntimeEnvironment.getApplication();
        BCoreModuleManager manager = BCoreModuleManager.getInstance();
        manager.attachBaseContext(app, app);
        manager.init(Robolectric.buildActivity(Activity.class).setup().get(), new HashMap<String, String>(), null);
        int before = RecordingPush.calls.size();
        manager.callFunction("push", "registerPush", params);
        assertEquals(before + 1, RecordingPush.calls.size());

        String jar = "{\"sdk_id\":\"1\",\"jar_name\":\"standin.push.RecordingPush\"}";
        PushModule.getInstance().attachBaseContext(app, app, "{\"sdk_list\":[" + jar + "," + jar + "]}");
        manager.callFunction("push", "registerPush", params);
        assertEquals(before + 1, RecordingPush.calls.size());
    }
}
