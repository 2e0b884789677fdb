/*
 * Stand-in for the SDK's account and video server, on loopback only, with its data in memory.
 * Requests are form posts answered with {"status": 200, "res": ...} or another status and an
 * "error"; uploads go to /upload/<vid> in chunks at the offset the server holds, and the uploaded
 * file is served at the video's mp4 address, /mp4/<videoid>.mp4.
 */
package standin.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountServer {
    private final HttpServer server;
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, ByteArrayOutputStream> videos = new HashMap<String, ByteArrayOutputStream>();
    private final Map<String, String> uploads = new HashMap<String, String>();
    private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    private int nextId = 1;

    public AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                AccountServer.this.handle(exchange);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Forgets every upload slot, as the real server does when an upload waits too long. */
    public synchronized void forgetUploads() {
        uploads.clear();
    }

    /** Each share reported, as its form fields. */
    public synchronized List<Map<String, String>> getReports() {
        return new ArrayList<Map<String, String>>(reports);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = Forms.readBody(exchange);
        if (path.startsWith("/mp4/")) {
            ByteArrayOutputStream video = videos.get(path.substring(5).replace(".mp4", ""));
            Forms.reply(exchange, video == null ? 404 : 200, "video/mp4", video == null ? new byte[0] : video.toByteArray());
            return;
        } else if (path.equals("/usercenter")) {
            JSONObject user = users.get(tokens.get(Forms.parse(exchange.getRequestURI().getQuery()).get("token")));
            String name = user == null ? "guest" : user.getString("nickname");
            Forms.reply(exchange, 200, "text/html; charset=utf-8", ("<html><body><h1>" + name + "</h1></body></html>").getBytes("UTF-8"));
            return;
        }
        JSONObject answer = new JSONObject();
        answer.put("status", 200);
        try {
            answer.put("res", path.startsWith("/upload/")
                    ? upload(path.substring(8), exchange.getRequestURI().getQuery(), body)
                    : call(path, Forms.parse(body)));
        } catch (Refused refused) {
            answer.put("status", refused.status);
            answer.put("error", refused.getMessage());
        }
        Forms.reply(exchange, 200, answer.toJSONString());
    }

    private static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private JSONObject upload(String vid, String query, byte[] body) throws Refused {
        ByteArrayOutputStream video = videos.get(uploads.get(vid));
        if (video == null) {
            throw new Refused(404, "upload not found");
        }
        if (query != null) {
            if (Long.parseLong(query.substring("offset=".length())) != video.size()) {
                throw new Refused(409, "wrong offset");
            }
            video.write(body, 0, body.length);
        }
        JSONObject res = new JSONObject();
        res.put("offset", video.size());
        return res;
    }

    private JSONObject call(String path, Map<String, String> form) throws Refused {
        JSONObject user = users.get(tokens.get(form.get("token")));
        if (path.equals("/user/signup")) {
            String nickname = form.get("nickname");
            if (users.containsKey(nickname)) {
                throw new Refused(409, "nickname taken");
            }
            user = new JSONObject();
            user.put("userid", String.valueOf(nextId++));
            user.put("nickname", nickname);
            user.put("avatar", "");
            user.put("password", form.get("password"));
            users.put(nickname, user);
            return session(user);
        } else if (path.equals("/user/signin")) {
            user = users.get(form.get("username"));
            if (user == null || !user.getString("password").equals(form.get("password"))) {
                throw new Refused(401, "wrong user name or password");
            }
            return session(user);
        } else if (path.equals("/phone/check")) {
            JSONObject res = new JSONObject();
            res.put("exists", ownerOf(form.get("phone")) != null);
            return res;
        } else if (path.equals("/share/titles")) {
            JSONObject res = new JSONObject();
            JSONObject title = new JSONObject();
            title.put("title", "{player} cleared level {level}!");
            res.put("titles", Arrays.asList(title));
            return res;
        } else if (user == null) {
            throw new Refused(401, "not signed in");
        } else if (path.equals("/user/info")) {
            JSONObject res = new JSONObject();
            res.put("nickname", user.getString("nickname"));
            res.put("avatar", user.getString("avatar"));
            res.put("phone", user.getString("phone"));
            res.put("followingnum", 0);
            res.put("followernum", 0);
            res.put("videonum", videos.size());
            return res;
        } else if (path.equals("/video/request")) {
            String videoId = videos.containsKey(form.get("extra")) ? form.get("extra") : String.valueOf(nextId++);
            String vid = "v" + nextId++;
            videos.put(videoId, new ByteArrayOutputStream());
            uploads.put(vid, videoId);
            JSONObject res = new JSONObject();
            res.put("videoid", videoId);
            res.put("vid", vid);
            res.put("uploadUrl", getUrl() + "/upload/" + vid);
            res.put("mp4Url", getUrl() + "/mp4/" + videoId + ".mp4");
            return res;
        } else if (path.equals("/share/report")) {
            reports.add(form);
            return new JSONObject();
        } else if (path.equals("/phone/bind")) {
            JSONObject owner = ownerOf(form.get("phone"));
            if (owner != null && owner != user) {
                throw new Refused(422, "phone in use");
            }
            user.put("phone", form.get("phone"));
            return new JSONObject();
        } else if (path.equals("/user/password")) {
            String password = user.getString("password");
            if (password != null && !password.isEmpty() && !password.equals(form.get("old"))) {
                throw new Refused(403, "wrong password");
            }
            user.put("password", form.get("new"));
            tokens.values().removeAll(Collections.singleton(user.getString("nickname")));
            return new JSONObject();
        }
        throw new Refused(404, "no such call " + path);
    }

    private JSONObject ownerOf(String phone) {
        for (JSONObject user : users.values()) {
            if (phone != null && phone.equals(user.getString("phone"))) {
                return user;
            }
        }
        return null;
    }

    private JSONObject session(JSONObject user) {
        String token = "t" + nextId++;
        tokens.put(token, user.getString("nickname"));
        JSONObject res = new JSONObject();
        res.put("token", token);
        res.put("userid", user.getString("userid"));
        res.put("nickname", user.getString("nickname"));
        res.put("avatar", user.getString("avatar"));
        return res;
    }
}
