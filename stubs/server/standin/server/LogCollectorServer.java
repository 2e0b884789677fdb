/*
 * Stand-in for the log collector server that LogHandler posts to, on loopback only. It keeps every
 * posted form in memory with the path it came to, and answers {"code":200}, or a 500 while it is
 * set to fail.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LogCollectorServer {
    /** One received post: the path and its form fields. */
    public static class Post {
        public final String path;
        public final Map<String, String> form;

        Post(String path, Map<String, String> form) {
            this.path = path;
            this.form = form;
        }
    }

    private final HttpServer server;
    private final List<Post> posts = new ArrayList<Post>();
    private volatile boolean failing;

    public LogCollectorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = Forms.parse(Forms.readBody(exchange));
                synchronized (posts) {
                    posts.add(new Post(exchange.getRequestURI().getPath(), form));
                }
                Forms.reply(exchange, failing ? 500 : 200, "{\"code\":200}");
            }
        });
        server.start();
    }

    /** Base address, such as http://127.0.0.1:port */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    public List<Post> getPosts() {
        synchronized (posts) {
            return new ArrayList<Post>(posts);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
