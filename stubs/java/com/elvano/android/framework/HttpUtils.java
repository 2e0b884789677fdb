/*
 * Stand-in for the framework library's HTTP client (the library is not served anywhere): posts the
 * form (the callers only post) and parses the JSON answer with fastjson.
 */
package com.elvano.android.framework;

import com.alibaba.fastjson.JSON;
import com.elvano.android.framework.http.RequestParams;
import com.elvano.android.framework.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpUtils {
    private static final Map<String, String> redirects = new LinkedHashMap<String, String>();
    private int timeout = 15000;

    /**
     * Setting of this stand-in: addresses starting with {@code from} are sent to {@code to}
     * instead, so a run can point fixed addresses at a server on this machine.
     */
    public static synchronized void redirect(String from, String to) {
        redirects.put(from, to);
    }

    private static synchronized String route(String url) {
        for (Map.Entry<String, String> e : redirects.entrySet()) {
            if (url.startsWith(e.getKey())) {
                return e.getValue() + url.substring(e.getKey().length());
            }
        }
        return url;
    }

    public HttpUtils configTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public <T> T sendSync(HttpRequest.HttpMethod method, String url, RequestParams params, Class<T> type) throws IOException {
        String target = route(url);
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setRequestMethod(method.name());
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream os = conn.getOutputStream();
        os.write(params.toString().getBytes("UTF-8"));
        os.close();
        int status = conn.getResponseCode();
        if (status >= 400) {
            throw new IOException("HTTP " + status + " from " + target);
        }
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int len = is.read(buf); len != -1; len = is.read(buf)) {
            bos.write(buf, 0, len);
        }
        is.close();
        conn.disconnect();
        return JSON.parseObject(new String(bos.toByteArray(), "UTF-8"), type);
    }
}
