/*
 * Stand-in for a push provider (a PushBase implementation named in the module config). It sends
 * nothing; it records each call it gets so that a run can read them.
 */
package standin.push;

import com.elvano.bcore.module.push.PushBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecordingPush extends PushBase {
    public static final List<String> calls = new ArrayList<String>();

    @Override
    public void registerPush(Map<String, Object> params) {
        calls.add("registerPush " + params);
    }

    @Override
    public void bindUser(Map<String, Object> params) {
        calls.add("bindUser " + params);
    }

    public void receiveRemoteNotification(Map<String, Object> params) {
        calls.add("receiveRemoteNotification " + params);
    }
}
