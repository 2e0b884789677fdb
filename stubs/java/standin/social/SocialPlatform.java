/*
 * Stand-in for the social platforms a video is shared to. Nothing leaves the device: a share is kept
 * in received (for a run to read) and answered complete; it fails only when the image to share can
 * not be read. Each platform has an account, made when it is first used and removed by
 * removeAccount().
 */
package standin.social;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SocialPlatform {
    public interface Callback {
        void onComplete(HashMap<String, Object> result);

        void onError(Throwable t);
    }

    /** Every share received, by any platform, with the platform's name under "platform". */
    public static final List<JSONObject> received = new ArrayList<JSONObject>();
    private final String name;
    private final SharedPreferences accounts;

    public SocialPlatform(Context context, String name) {
        this.name = name;
        accounts = context.getSharedPreferences("standin_social", Context.MODE_PRIVATE);
    }

    public String getName() {
        return name;
    }

    /** The account on this platform, or null before the first share or after removeAccount. */
    public String getAccount() {
        return accounts.getString(name, null);
    }

    public void removeAccount() {
        accounts.edit().remove(name).commit();
    }

    public void share(JSONObject content, Callback callback) {
        String image = content.getString("imagePath");
        if (image != null && !new File(image).exists()) {
            callback.onError(new FileNotFoundException(image));
            return;
        }
        if (getAccount() == null) {
            accounts.edit().putString(name, name.toLowerCase() + "_player").commit();
        }
        content.put("platform", name);
        synchronized (received) {
            received.add(content);
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("id", String.valueOf(received.size()));
        callback.onComplete(result);
    }
}
