/*
 * Stand-in for a game channel SDK (login, pay, exit and float window of the channel that publishes
 * the game). It is not a real channel: it answers at once on the UI thread, its pay always answers
 * unpaid unless a test's own call to setPaid(true) says otherwise, and exitGame only finishes the
 * game's Activity.
 */
package standin.channel;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class ChannelSdk {
    /** Codes of the answers: 1 done; pay answers 0 when unpaid; exit answers the exit type. */
    public interface Listener {
        void onResult(String function, int code, String message, Object data);
    }

    private static final ChannelSdk instance = new ChannelSdk();
    private boolean paid;
    private int exitType = 105;
    private boolean floatWindowShown;

    public static ChannelSdk getInstance() {
        return instance;
    }

    /** For tests only: whether the next payments are answered as paid. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /**
     * What exit answers: 105 asks the game for its own dialog (the default); a channel with its
     * own dialog answers 103 to quit or 104 to keep playing.
     */
    public void setExitType(int exitType) {
        this.exitType = exitType;
    }

    public boolean isFloatWindowShown() {
        return floatWindowShown;
    }

    private void answer(Activity activity, final Listener listener, final String function, final int code,
            final String message, final Object data) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                listener.onResult(function, code, message, data);
            }
        });
    }

    public void init(Activity activity, Listener listener) {
        answer(activity, listener, "init", 1, "init success", null);
    }

    public void login(Activity activity, Listener listener) {
        JSONObject account = new JSONObject();
        account.put("uid", "10001");
        account.put("username", "player10001");
        account.put("token", Long.toHexString(System.nanoTime()));
        answer(activity, listener, "login", 1, "login success", account);
    }

    public void logout(Activity activity, Listener listener) {
        answer(activity, listener, "logout", 1, "logout success", null);
    }

    public void pay(Activity activity, Map<String, Object> order, Listener listener) {
        answer(activity, listener, "pay", paid ? 1 : 0, paid ? "paid " + order : "unpaid", null);
    }

    public void exit(Activity activity, Listener listener) {
        answer(activity, listener, "exit", exitType, "exit", null);
    }

    public void exitGame(Activity activity) {
        activity.finish();
    }

    public boolean hasFloatWindow() {
        return true;
    }

    public void showFloatWindow(boolean show) {
        floatWindowShown = show;
    }
}
