// Stands in for the native sync library `syncus` and the storage service behind it: the loopback HTTP server.
package syncus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Serves what the app fetches itself: the sign-in page (/webauth), the search index (/dumpquick, /dumpquickforce),
 * and through Media and Ops the downloads, thumbnails, uploads and folder copy/rename/delete.
 */
final class Server {
    private static HttpServer server;

    /** http://127.0.0.1:&lt;port&gt;, the server started on first use. */
    static synchronized String base() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", Server::handle);
            for (String path : new String[] {"/download", "/thumbs", "/upload"}) server.createContext(path, Media::serve);
            server.createContext("/publink", Publinks::serve);
            for (String path : new String[] {"/copy", "/rename", "/delete"}) server.createContext(path, Ops::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "syncus-http");
                t.setDaemon(true);
                return t;
            }));
            Thread starter = new Thread(server::start); // the dispatcher thread inherits daemon, so it does not hold the JVM
            starter.setDaemon(true);
            starter.start();
            starter.join();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            State st = Engine.state();
            if (path.equals("/dumpquick") || path.equals("/dumpquickforce")) {
                ex.getRequestBody().readAllBytes();
                reply(ex, 200, "application/json", new JSONObject().put("success", 1).put("force", path.endsWith("force") ? 1 : 0).toString());
            } else if (st == null) {
                reply(ex, 503, "text/plain", "not initialised");
            } else if (path.equals("/webauth") && ex.getRequestMethod().equals("GET")) {
                String req = form(ex.getRequestURI().getRawQuery()).getOrDefault("req", "");
                boolean known;
                synchronized (st) { known = st.pending().has(req); }
                if (known) reply(ex, 200, "text/html", page(req, ""));
                else reply(ex, 404, "text/plain", "unknown sign-in request");
            } else if (path.equals("/webauth") && ex.getRequestMethod().equals("POST")) {
                signIn(ex, st, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else {
                reply(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Signs the account in (creating it on first use) and redirects to the app's deep link. */
    private static void signIn(HttpExchange ex, State st, Map<String, String> f) throws Exception {
        String req = f.getOrDefault("req", ""), email = f.getOrDefault("email", "").trim(), password = f.getOrDefault("password", "");
        String link;
        synchronized (st) {
            if (!st.pending().has(req)) {
                reply(ex, 404, "text/plain", "unknown sign-in request");
                return;
            }
            if (email.isEmpty() || password.isEmpty()) {
                reply(ex, 200, "text/html", page(req, "Enter your e-mail and password."));
                return;
            }
            JSONObject a = st.accounts().optJSONObject(email);
            if (a != null && !State.passwordOk(a, password)) {
                reply(ex, 200, "text/html", page(req, "Wrong e-mail or password."));
                return;
            }
            if (a == null) a = st.create(email, password);
            String token = State.hex(State.bytes(16)), secret = State.hex(State.bytes(16));
            long device = st.newId();
            a.getJSONObject("tokens").put(token, new JSONObject().put("secret", secret).put("device", device));
            st.save();
            String machineSecret = st.pending().getString(req);
            link = "dalvetec://webauth?access_token=" + token + "&access_secret=" + secret + "&uid=" + a.getLong("userid")
                    + "&web_device_id=" + device
                    + "&username_b64=" + enc(Base64.getEncoder().encodeToString(email.getBytes(StandardCharsets.UTF_8)))
                    + "&enc_key=" + enc(a.getString("enc_key")) + "&secret_enc=" + enc(machineSecret)
                    + "&timestamp=" + System.currentTimeMillis() / 1000;
            link += "&signature=" + Engine.hmac(machineSecret, link);
        }
        ex.getResponseHeaders().set("Location", link);
        ex.sendResponseHeaders(302, -1);
    }

    private static String page(String req, String error) {
        return "<!DOCTYPE html><html><head><title>Sign in</title></head><body><h1>Sign in</h1>"
                + (error.isEmpty() ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"/webauth\"><input type=\"hidden\" name=\"req\" value=\"" + req + "\">"
                + "<p><label>E-mail <input type=\"email\" name=\"email\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form></body></html>";
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
