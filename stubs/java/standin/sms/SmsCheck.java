/*
 * Stand-in for the SMS verification service: no message is sent; the code "sent" to a number is kept
 * in sentCodes for a run to read. It is available only after init with an app key, as the real
 * service is.
 */
package standin.sms;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SmsCheck {
    /** The last code sent to each "country phone". */
    public static final Map<String, String> sentCodes = new HashMap<String, String>();
    private static String appKey;

    /** A null key makes the service unavailable again. */
    public static void init(String key) {
        appKey = key;
    }

    public static boolean isAvailable() {
        return appKey != null;
    }

    public static synchronized void sendCode(String country, String phone) {
        sentCodes.put(country + " " + phone, String.format("%04d", new Random().nextInt(10000)));
    }

    public static synchronized boolean verify(String country, String phone, String code) {
        return code != null && code.equals(sentCodes.get(country + " " + phone));
    }
}
