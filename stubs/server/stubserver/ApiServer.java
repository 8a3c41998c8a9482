// Stand-in for the app's API server (and the Twitter sign-in endpoints), for tests and the start; not the real service.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP side: binds the port, parses requests, hands {@code /api/*} to {@link AppApi},
 * {@code /twitter/*} to {@link TwitterStub}, and answers {@code /images/*} with a generated PNG.
 * Also the few methods tests use to set up and inspect the per-user state.
 */
public final class ApiServer {
    public static final String DEFAULT_DATA = "stubs/server/data.json";
    public static final String DEFAULT_SECRET = "YOUR_API_SECRET";
    private static final String MBEAN = "stubserver:type=SharedApiServer";
    private static ApiServer shared;

    private final AppApi app;
    private final TwitterStub twitter;
    private final String dataPath;
    private HttpServer http;
    private ExecutorService pool;
    private final boolean log = Boolean.getBoolean("stubserver.log");

    public ApiServer() {
        this(DEFAULT_DATA, DEFAULT_SECRET);
    }

    /** dataPath: the data file (relative to the working directory); apiSecret: the HMAC key of access_token. */
    public ApiServer(String dataPath, String apiSecret) {
        this.dataPath = dataPath;
        this.app = new AppApi(apiSecret);
        this.twitter = new TwitterStub();
        reset();
    }

    /**
     * One server on port 80 of the address that the hosts file gives api-dev.example (127.0.0.1)
     * per JVM, started on first use. Robolectric may load this class once
     * per sandbox class loader; a server left running by another loader's copy is stopped (through
     * the JVM-wide JMX registry, which all loaders share) so this copy can bind the port.
     */
    public static synchronized ApiServer shared() {
        if (shared == null) {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            try {
                ObjectName name = new ObjectName(MBEAN);
                if (mbs.isRegistered(name)) mbs.invoke(name, "run", new Object[0], new String[0]);
                if (mbs.isRegistered(name)) mbs.unregisterMBean(name);
            } catch (Exception e) {
                System.err.println("[stubserver] could not stop the other loader's server: " + e);
            }
            ApiServer s = new ApiServer();
            try {
                s.start(InetAddress.getByName("api-dev.example").getHostAddress(), 80);
            } catch (UnknownHostException e) {
                throw new IllegalStateException("no address for api-dev.example: set -Djdk.net.hosts.file", e);
            }
            try {
                Runnable stopper = s::stop;
                mbs.registerMBean(new StandardMBean(stopper, Runnable.class), new ObjectName(MBEAN));
            } catch (Exception e) {
                System.err.println("[stubserver] could not register the shared server: " + e);
            }
            shared = s;
        }
        return shared;
    }

    public synchronized ApiServer start(String host, int port) {
        if (http != null) return this;
        try {
            http = HttpServer.create(new InetSocketAddress(host, port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("stub server cannot bind " + host + ":" + port, e);
        }
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        // Started from a daemon thread, so the dispatcher thread it creates is a daemon too and a
        // running server never keeps the JVM (tests, the start) alive.
        Thread starter = new Thread(http::start, "stubserver-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
        synchronized (ApiServer.class) {
            if (shared == this) {
                shared = null;
                try {
                    ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(MBEAN));
                } catch (Exception ignored) {
                    // not registered
                }
            }
        }
    }

    /** Reloads the data file and forgets every user, subscription, read, like, tweet and token. */
    public void reset() {
        JSONObject data = AppApi.readData(dataPath);
        try {
            app.load(data);
            twitter.load(data.getJSONObject("twitter"));
        } catch (JSONException e) {
            throw new IllegalStateException("stub server data file " + dataPath + ": " + e, e);
        }
    }

    public int port() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    // ---- for tests: set up and inspect state ----

    /** Registers a user in the area (as /api/register would) and returns the new userkey. */
    public String createUser(String area) { return app.createUser(area); }

    /** The user's fields as GET /api/user_info answers them, or null for an unknown key. */
    public JSONObject user(String userKey) { return unchecked(() -> app.userJson(userKey)); }

    public void subscribe(String userKey, String... feedIds) { app.subscribe(userKey, feedIds); }

    public Set<String> subscriptions(String userKey) { return app.subscriptions(userKey); }

    public Set<String> likes(String userKey) { return app.likes(userKey); }

    public Set<String> reads(String userKey) { return app.reads(userKey); }

    /** The version /api/greeting compares APP-VERSION with (until the next reset). */
    public void setCurrentVersion(String version) { app.setCurrentVersion(version); }

    /** A signed access_token for the user, made the way the app makes it. */
    public String accessToken(String userKey) { return unchecked(() -> app.accessToken(userKey)); }

    /** A copy of the loaded data file (feeds, entries, news, panels, twitter...). */
    public JSONObject data() { return unchecked(app::data); }

    /** Texts of the tweets posted through statuses/update.json since the last reset, oldest first. */
    public List<String> tweets() { return twitter.tweets(); }

    /** The stand-in Twitter account: id (number), id_str, screen_name, name. */
    public JSONObject twitterAccount() { return unchecked(twitter::account); }

    private interface JsonCall<T> {
        T call() throws JSONException;
    }

    private static <T> T unchecked(JsonCall<T> c) {
        try {
            return c.call();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        String data = args.length > 1 ? args[1] : DEFAULT_DATA;
        String secret = args.length > 2 ? args[2] : DEFAULT_SECRET;
        System.setProperty("stubserver.log", "true");
        ApiServer s = new ApiServer(data, secret).start("127.0.0.1", port);
        System.err.println("[stubserver] listening on 127.0.0.1:" + s.port() + " with " + data);
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        Req req = null;
        try {
            req = new Req(ex);
            String p = req.path;
            if (p.startsWith("/api/")) reply = app.handle(req);
            else if (p.startsWith("/twitter/")) reply = twitter.handle(req);
            else if (p.startsWith("/images/") && p.endsWith(".png")) reply = image(req);
            else if (p.equals("/")) reply = Reply.text(200, "stub API server (not the real service)\n");
            else reply = Reply.text(404, "not found: " + p + "\n");
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "stub server error: " + e + "\n");
        }
        if (log) {
            System.err.println("[stubserver] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status
                    + (req != null && !req.form.isEmpty() ? " form=" + req.form : ""));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
        if (!head && reply.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    /** A solid PNG; its colour comes from the file name, its size from ?w=&h= (default 64x64). */
    private static Reply image(Req req) {
        int w = clamp(req.param("w"), 64), h = clamp(req.param("h"), 64);
        int hash = req.path.hashCode();
        int r = 64 + (hash & 0x7f), g = 64 + ((hash >> 8) & 0x7f), b = 64 + ((hash >> 16) & 0x7f);
        Reply reply = new Reply(200, "image/png", png(w, h, r, g, b));
        reply.headers.put("Cache-Control", "max-age=3600");
        return reply;
    }

    private static int clamp(String v, int def) {
        try {
            return Math.max(1, Math.min(1024, Integer.parseInt(v)));
        } catch (Exception e) {
            return def;
        }
    }

    static byte[] png(int w, int h, int r, int g, int b) {
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) r;
                raw[i++] = (byte) g;
                raw[i++] = (byte) b;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0}; // 8-bit RGB
        putInt(ihdr, 0, w);
        putInt(ihdr, 4, h);
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void putInt(byte[] a, int at, int v) {
        a[at] = (byte) (v >>> 24);
        a[at + 1] = (byte) (v >>> 16);
        a[at + 2] = (byte) (v >>> 8);
        a[at + 3] = (byte) v;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.writeBytes(len);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.writeBytes(c);
    }

    /** One parsed request: method, path, raw query, query and form parameters (in order), headers. */
    static final class Req {
        final String method, path, rawQuery;
        final Map<String, List<String>> query, form;
        private final HttpExchange ex;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getRawPath() == null ? "/" : decode(ex.getRequestURI().getRawPath().replace("+", "%2B"));
            rawQuery = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            query = parse(rawQuery);
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = header("Content-Type");
            boolean formBody = type == null ? !method.equals("GET") : type.toLowerCase().contains("x-www-form-urlencoded");
            form = formBody ? parse(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<>();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** First value of the parameter, query before form; null when absent. */
        String param(String name) {
            List<String> v = query.get(name);
            if (v == null || v.isEmpty()) v = form.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        /** All values of {@code name[]} and {@code name}, from query and form. */
        List<String> list(String name) {
            List<String> out = new ArrayList<>();
            for (Map<String, List<String>> m : List.of(query, form)) {
                for (String k : new String[] {name + "[]", name}) {
                    if (m.containsKey(k)) out.addAll(m.get(k));
                }
            }
            return out;
        }

        static Map<String, List<String>> parse(String s) {
            Map<String, List<String>> m = new LinkedHashMap<>();
            if (s == null || s.isEmpty()) return m;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                m.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
            return m;
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }
    }

    /** One answer: status, content type, body, extra headers. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(int status, String html) {
            return new Reply(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Reply redirect(String location) {
            Reply r = html(302, "<html><body><a href=\"" + location + "\">continue</a></body></html>");
            r.headers.put("Location", location);
            return r;
        }
    }
}
