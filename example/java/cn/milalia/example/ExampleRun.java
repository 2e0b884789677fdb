package cn.milalia.example;

import com.elvano.bcore.base.BCoreModuleManager;
import com.elvano.sdk.log.LogCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

import standin.push.RecordingPush;
import standin.server.LogCollectorServer;
import testing.Await;

/** The game's part, call by call; each line printed is what a call gave back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class ExampleRun {

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() throws Exception {
        modules();
    }

    private void modules() throws Exception {
        print("== module layer: push, channel, log collector");
        LogCollectorServer collector = new LogCollectorServer();
        LogCollector.changeUrl(collector.getUrl() + "/report");
        final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        BCoreModuleManager modules = BCoreModuleManager.getInstance();
        Map<String, Object> user = Collections.<String, Object>singletonMap("alias", "player1");
        for (String function : new String[] { "registerPush", "bindUser", "receiveRemoteNotification" }) {
            print("push." + function + " -> " + modules.callFunction("push", function, user));
        }
        print("push provider received " + RecordingPush.calls);
        for (final String function : new String[] { "login", "pay", "logout" }) {
            print("platform." + function + " -> " + modules.callFunction("platform", function, user));
            Await.until(function + " callback", () -> game.callbacks.stream().anyMatch(c -> c.startsWith("platform " + function)));
        }
        Await.until("stats upload", () -> collector.getPosts().size() >= 2);
        for (LogCollectorServer.Post post : collector.getPosts()) {
            print("log collector received " + post.form.get("event_id") + " " + post.form.get("description"));
        }
        collector.stop();
    }
}
