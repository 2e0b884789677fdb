/*
 * Stand-in for the maker's page class (its utility library cannot be used here): a page shown
 * inside the one shell Activity MobUIShell, declared in the manifest. The receiver given to
 * showForResult gets what the page passed to setResult when the page finishes.
 */
package com.mob.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import java.util.HashMap;

public class FakeActivity {
    private static final HashMap<String, FakeActivity> waiting = new HashMap<String, FakeActivity>();
    protected Activity activity;
    private FakeActivity resultReceiver;
    private HashMap<String, Object> result;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public void show(Context context, Intent intent) {
        showForResult(context, intent, null);
    }

    public void showForResult(Context context, Intent intent, FakeActivity resultReceiver) {
        this.resultReceiver = resultReceiver;
        Intent i = intent == null ? new Intent() : intent;
        i.setClass(context, MobUIShell.class);
        String key = getClass().getName() + "@" + System.identityHashCode(this);
        synchronized (waiting) {
            waiting.put(key, this);
        }
        i.putExtra(MobUIShell.EXTRA_PAGE, key);
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    static FakeActivity take(String key) {
        synchronized (waiting) {
            return waiting.remove(key);
        }
    }

    public void setContentView(View view) {
        activity.setContentView(view);
    }

    public void setResult(HashMap<String, Object> result) {
        this.result = result;
    }

    /** Called on the receiver of showForResult when the page it opened finishes. */
    public void onResult(HashMap<String, Object> data) {
    }

    /** Returning true keeps the page open. */
    public boolean onFinish() {
        return false;
    }

    public void finish() {
        if (activity != null && !activity.isFinishing() && !onFinish()) {
            activity.finish();
            if (resultReceiver != null) {
                resultReceiver.onResult(result);
            }
        }
    }

    public void requestPermissions(String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onCreate() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
