/*
 * Stand-in servers on loopback for the hosts this SDK talks to and that can't be had here:
 *  - 18441 (TLS) the passport server: /passport/fblogin.ashx signs a Facebook user in;
 *  - 18443 (TLS) the pay server: get-order and the Google Play receipt callback, live and sandbox;
 *  - 18444 (TLS) Facebook's graph and dialog hosts (graph.localhost, m.localhost): /me, app
 *    settings, app events and the feed dialog;
 *  - 18445 (TLS, as images.example) the image upload host: stores a posted image of up to 1 MB,
 *    answers its url; 18480 is the https proxy (https.proxyHost) whose CONNECT tunnels reach it.
 * Run: java StandInServers.java KEYSTORE.p12 (password changeit); stubs/servers.sh makes the keystore.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServers {
    static final char[] PASSWORD = "changeit".toCharArray();

    /** Facebook users known to the graph stand-in, by access token: id, name, gender, birthday year. */
    static final Map<String, String[]> USERS = Map.of(
            "token-ann", new String[]{"1001", "Ann", "female", "21"},
            "token-bob", new String[]{"1002", "Bob", "male", "18"},
            "token-kim", new String[]{"1003", "Kim", "", "0"});

    static final Map<String, Integer> passportUsers = new ConcurrentHashMap<>();
    static final AtomicInteger nextUid = new AtomicInteger(50001);
    /** Orders by id: product, amount, user; "paid" is appended once the receipt is accepted. */
    static final Map<String, List<String>> orders = new ConcurrentHashMap<>();
    static final AtomicInteger nextOrder = new AtomicInteger(1);
    static final List<String> appEvents = new ArrayList<>();
    static final List<String> feedPosts = new ArrayList<>();
    static final int MAX_IMAGE = 1 << 20;
    static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        start(https(18441, ssl), StandInServers::passport);
        start(https(18443, ssl), StandInServers::pay);
        start(https(18444, ssl), StandInServers::facebook);
        start(https(18445, ssl), StandInServers::images);
        tunnel(18480, "images.example:443", 18445);
        System.out.println("stand-in servers up");
    }

    static HttpsServer https(int port, SSLContext ssl) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    static void start(HttpServer server, HttpHandler handler) {
        server.createContext("/", exchange -> {
            try {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                handler.handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 500, "{\"ret\":500,\"msg\":" + quote(String.valueOf(e)) + "}");
            }
        });
        server.start();
    }

    /** POST /passport/fblogin.ashx appid, fbid, token: the token must belong to that Facebook id. */
    static void passport(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String[] user = USERS.get(p.getOrDefault("token", ""));
        if (!ex.getRequestURI().getPath().equals("/passport/fblogin.ashx")) {
            reply(ex, 404, "{\"ret\":404,\"msg\":\"not found\"}");
        } else if (user == null || !user[0].equals(p.get("fbid")) || p.getOrDefault("appid", "").isEmpty()) {
            reply(ex, 200, "{\"ret\":1,\"msg\":\"invalid facebook token\"}");
        } else {
            int uid = passportUsers.computeIfAbsent(p.get("appid") + "/" + user[0], k -> nextUid.getAndIncrement());
            reply(ex, 200, "{\"ret\":0,\"uid\":" + uid + ",\"username\":" + quote("fb_" + user[0])
                    + ",\"sid\":" + quote(UUID.randomUUID().toString()) + "}");
        }
    }

    /** Get-order issues an order id in "msg"; the callback accepts a receipt naming an open order once. */
    static void pay(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/getorder.ashx")) {
            if (p.getOrDefault("pid", "").isEmpty() || p.getOrDefault("amount", "").isEmpty()
                    || p.getOrDefault("passportid", "0").equals("0")) {
                reply(ex, 200, "{\"ret\":3,\"msg\":\"missing product, amount or user\"}");
                return;
            }
            String id = "ORD" + nextOrder.getAndIncrement();
            orders.put(id, new ArrayList<>(List.of(p.get("pid"), p.get("amount"), p.get("passportid"))));
            reply(ex, 200, "{\"ret\":0,\"msg\":" + quote(id) + "}");
        } else if (path.endsWith("/callback.ashx")) {
            String data = jsonString(p.getOrDefault("receipt", ""), "INAPP_PURCHASE_DATA");
            String payload = jsonString(data == null ? "" : data, "developerPayload");
            String orderId = jsonString(payload == null ? "" : payload, "orderid");
            List<String> order = orderId == null ? null : orders.get(orderId);
            if (order == null || !order.get(0).equals(jsonString(data, "productId"))) {
                reply(ex, 200, "{\"ret\":2,\"msg\":\"receipt names no known order\"}");
            } else if (order.size() > 3) {
                reply(ex, 200, "{\"ret\":4,\"msg\":\"order already paid\"}");
            } else {
                order.add("paid");
                reply(ex, 200, "{\"ret\":0,\"price\":" + quote(order.get(1)) + "}");
            }
        } else {
            reply(ex, 404, "{\"ret\":404,\"msg\":\"not found\"}");
        }
    }

    /** Graph: /vX/me, /vX/{app} (settings), /vX/{app}/activities (events); dialogs: /vX/dialog/feed. */
    static void facebook(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String path = ex.getRequestURI().getPath().replaceFirst("^/v[0-9.]+", "");
        String[] user = USERS.get(p.getOrDefault("access_token", ""));
        if (path.equals("/dialog/feed")) {
            if (user == null) {
                redirect(ex, "fbconnect://success?error_code=190&error_message=invalid+token");
                return;
            }
            String id;
            synchronized (feedPosts) {
                feedPosts.add(user[0] + " " + p.get("link") + " " + p.get("picture") + " " + p.get("description"));
                id = user[0] + "_" + feedPosts.size();
            }
            redirect(ex, "fbconnect://success?post_id=" + id);
        } else if (path.equals("/me")) {
            if (user == null) {
                reply(ex, 400, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
                return;
            }
            StringBuilder me = new StringBuilder("{\"id\":" + quote(user[0]) + ",\"name\":" + quote(user[1]));
            if (!user[2].isEmpty()) {
                me.append(",\"gender\":").append(quote(user[2]));
            }
            // Only a minimum is given in age_range, and name and gender come back whatever fields
            // the caller asks for, since no fields parameter is read; the Graph API returns just
            // the requested fields and may give a max as well.
            me.append(",\"age_range\":{\"min\":").append(user[3]).append("}}");
            reply(ex, 200, me.toString());
        } else if (path.matches("/[0-9]+/activities")) {
            String body = p.toString();
            Matcher m = Pattern.compile("_eventName\\\\?\"\\s*:\\s*\\\\?\"([^\"\\\\]+)").matcher(body);
            synchronized (appEvents) {
                if (ex.getRequestMethod().equals("GET")) {
                    reply(ex, 200, "{\"data\":" + list(appEvents) + "}");
                    return;
                }
                while (m.find()) {
                    appEvents.add(m.group(1));
                }
            }
            reply(ex, 200, "true");
        } else if (path.matches("/[0-9]+")) {
            // Any numeric id is answered as an app with supports_implicit_sdk_logging always false
            // and the fields parameter ignored, while Facebook returns the real settings of that
            // app and only the fields asked for.
            reply(ex, 200, "{\"id\":" + quote(path.substring(1)) + ",\"supports_implicit_sdk_logging\":false}");
        } else if (path.equals("/feed")) {
            synchronized (feedPosts) {
                reply(ex, 200, "{\"data\":" + list(feedPosts) + "}");
            }
        } else {
            reply(ex, 404, "{\"error\":{\"message\":\"Unknown path " + path + "\",\"code\":803}}");
        }
    }

    /** POST /upimg.php with image bytes stores them; GET of the answered url gives them back. */
    static void images(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (ex.getRequestMethod().equals("POST") && path.equals("/upimg.php")) {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length == 0 || body.length > MAX_IMAGE) {
                reply(ex, 200, "{\"error\":\"image empty or over 1 MB\"}");
                return;
            }
            String name = "/img/" + UUID.randomUUID() + ".jpg";
            images.put(name, body);
            reply(ex, 200, "{\"url\":" + quote("https://images.example" + name) + "}");
        } else if (images.containsKey(path)) {
            byte[] img = images.get(path);
            ex.sendResponseHeaders(200, img.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(img);
            }
        } else {
            reply(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    /** A proxy that answers a CONNECT to host and then joins the client to the loopback port to. */
    static void tunnel(int port, String host, int to) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    InputStream in = client.getInputStream();
                    String head = "";
                    while (!head.endsWith("\r\n\r\n")) {
                        int b = in.read();
                        if (b < 0) {
                            break;
                        }
                        head += (char) b;
                    }
                    System.out.println(head.split("\r\n")[0]);
                    // Only a CONNECT to the one host given to tunnel is accepted, and it is always
                    // joined to the fixed loopback port; any other request gets 502, where a
                    // general https proxy would open a connection to whatever host the CONNECT
                    // names.
                    if (!head.startsWith("CONNECT " + host + " ")) {
                        client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        client.close();
                        continue;
                    }
                    Socket target = new Socket(InetAddress.getLoopbackAddress(), to);
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    pipe(in, target.getOutputStream(), client, target);
                    pipe(target.getInputStream(), client.getOutputStream(), client, target);
                } catch (IOException e) {
                    System.out.println("tunnel: " + e);
                }
            }
        }).start();
    }

    static void pipe(InputStream from, OutputStream to, Socket a, Socket b) {
        new Thread(() -> {
            try {
                from.transferTo(to);
            } catch (IOException ignored) {
                // the other side closed
            }
            try {
                a.close();
                b.close();
            } catch (IOException ignored) {
                // already closed
            }
        }).start();
    }

    /** Query and form (urlencoded) parameters; a multipart body is kept whole under "body". */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String query = ex.getRequestURI().getRawQuery();
        String all = (query == null ? "" : query) + (type.startsWith("multipart") ? "" : "&" + body);
        for (String pair : all.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (type.startsWith("multipart")) {
            p.put("body", body);
        }
        return p;
    }

    /** The string value of a top-level key in a JSON object text (enough for the receipts here). */
    static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\") : null;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String list(List<String> items) {
        List<String> quoted = new ArrayList<>();
        items.forEach(i -> quoted.add(quote(i)));
        return "[" + String.join(",", quoted) + "]";
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
