// Stand-in for the app's API server (and the Twitter sign-in endpoints), for tests and the start; not the real service.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.ApiServer.Reply;
import stubserver.ApiServer.Req;

/**
 * The {@code /api/*} endpoints: the data file (feeds, entries, news, topics, panels, app version)
 * and the per-user state (users with area and linked accounts, subscriptions, reads, likes). Every
 * answer is computed from those; nothing is canned.
 */
final class AppApi {
    static final String GLOBAL = "_global_";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String secret;
    private JSONObject data;
    private int pageSize;
    private String currentVersion;
    private final List<JSONObject> feeds = new ArrayList<>();
    private final Map<String, JSONObject> feedById = new HashMap<>();
    private final List<JSONObject> entries = new ArrayList<>();  // newest first
    private final List<JSONObject> news = new ArrayList<>();     // newest first
    private final Set<String> entryIds = new LinkedHashSet<>();   // entries and news
    private final Map<String, User> users = new LinkedHashMap<>();

    static final class User {
        final String key;
        String area, facebookId, facebookName, twitterId, twitterName;
        final Set<String> subs = new LinkedHashSet<>(), reads = new LinkedHashSet<>(), likes = new LinkedHashSet<>();

        User(String key, String area) {
            this.key = key;
            this.area = area;
        }
    }

    AppApi(String secret) {
        this.secret = secret;
    }

    static JSONObject readData(String path) {
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("stub server data file " + Paths.get(path).toAbsolutePath() + ": " + e, e);
        }
    }

    synchronized void load(JSONObject d) throws JSONException {
        data = d;
        pageSize = d.optInt("page_size", 5);
        currentVersion = d.getJSONObject("app").getJSONObject("android").getString("version");
        feeds.clear();
        feedById.clear();
        entries.clear();
        news.clear();
        entryIds.clear();
        users.clear();
        JSONArray fa = d.getJSONArray("feeds");
        for (int i = 0; i < fa.length(); i++) {
            JSONObject f = fa.getJSONObject(i);
            feeds.add(f);
            feedById.put(f.getString("id"), f);
        }
        addSorted(d.getJSONArray("entries"), entries);
        addSorted(d.getJSONArray("news"), news);
    }

    private void addSorted(JSONArray from, List<JSONObject> to) throws JSONException {
        for (int i = 0; i < from.length(); i++) {
            to.add(from.getJSONObject(i));
            entryIds.add(from.getJSONObject(i).getString("id"));
        }
        to.sort((a, b) -> a.optLong("date") != b.optLong("date")
                ? Long.compare(b.optLong("date"), a.optLong("date")) : a.optString("id").compareTo(b.optString("id")));
    }

    // ---- request handling ----

    synchronized Reply handle(Req r) throws JSONException {
        String token = r.param("access_token");
        User user = null;
        if (token != null && !token.isEmpty()) {
            String key = tokenOwner(token);
            if (key == null) return error("invalid access_token signature");
            if (!key.equals("new-user")) {
                user = users.get(key);
                if (user == null) return error("unknown user");
            }
        }
        switch (r.path) {
            case "/api/greeting": return greeting(r);
            case "/api/register": return register(r);
            case "/api/feed_list": return feedList(r);
            case "/api/entry_list": return entryList(r, user);
            case "/api/hottopic": return hotTopic(r, user);
            case "/api/dashboard": return dashboard(r, user);
            default: break;
        }
        if (!r.path.equals("/api/user_info") && !r.path.equals("/api/subscribe")
                && !r.path.equals("/api/read") && !r.path.equals("/api/like")) {
            return Reply.json(404, errorJson("no such API: " + r.path));
        }
        if (user == null) return error("this call needs a registered user's access_token");
        switch (r.path) {
            case "/api/user_info": return r.method.equals("GET") ? Reply.json(200, userJson(user)) : linkAccounts(r, user);
            case "/api/subscribe": return subscribe(r, user);
            case "/api/read": return read(r, user);
            default: return like(r, user);
        }
    }

    /** The token named by a well-signed access_token, or null when the signature or the JSON is bad. */
    String tokenOwner(String accessToken) {
        int dot = accessToken.indexOf('.');
        if (dot < 1) return null;
        String sig = accessToken.substring(0, dot).trim();
        String b64 = accessToken.substring(dot + 1);
        String bare = b64.replaceAll("\\s", "");
        if (!sig.equalsIgnoreCase(hmac(b64)) && !sig.equalsIgnoreCase(hmac(bare)) && !sig.equalsIgnoreCase(hmac(bare + "\n"))) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(Base64.getMimeDecoder().decode(bare), StandardCharsets.UTF_8));
            return json.getString("token");
        } catch (Exception e) {
            return null;
        }
    }

    private String hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** As the app builds it: HMAC hex, ".", base64 of {token,time} with Android's trailing newline. */
    String accessToken(String userKey) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("token", userKey);
        json.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
        String b64 = Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(json.toString().getBytes(StandardCharsets.UTF_8)) + "\n";
        return hmac(b64) + "." + b64;
    }

    private Reply greeting(Req r) throws JSONException {
        String appVersion = r.header("APP-VERSION");
        boolean old = appVersion != null && compareVersions(appVersion, currentVersion) < 0;
        JSONObject android = new JSONObject(data.getJSONObject("app").getJSONObject("android").toString());
        android.put("version", currentVersion);
        return Reply.json(200, new JSONObject().put("client", new JSONObject().put("oldapp", old))
                .put("app", new JSONObject().put("android", android)));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? leadingNumber(x[i]) : 0, q = i < y.length ? leadingNumber(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static long leadingNumber(String s) {
        int n = 0;
        while (n < s.length() && n < 18 && Character.isDigit(s.charAt(n))) n++;
        return n == 0 ? 0 : Long.parseLong(s.substring(0, n));
    }

    private Reply register(Req r) throws JSONException {
        Map<String, String[]> accounts = accounts(r);
        Set<User> owners = owners(accounts);
        if (owners.size() > 1) return error("these accounts belong to different users");
        if ("1".equals(r.param("check"))) {
            return Reply.json(200, owners.isEmpty() ? new JSONObject() : userJson(owners.iterator().next()));
        }
        User user;
        if (!owners.isEmpty()) {
            user = owners.iterator().next();
        } else {
            String area = r.param("area");
            if (area == null || area.isEmpty()) return error("area is required");
            user = newUser(area);
        }
        link(user, accounts);
        return Reply.json(200, new JSONObject().put("userkey", user.key));
    }

    /** POST /api/user_info: the accounts go to the user who already owns them, else to this user. */
    private Reply linkAccounts(Req r, User user) throws JSONException {
        Map<String, String[]> accounts = accounts(r);
        Set<User> owners = owners(accounts);
        if (owners.size() > 1) return error("these accounts belong to different users");
        User target = owners.isEmpty() ? user : owners.iterator().next();
        link(target, accounts);
        return Reply.json(200, userJson(target));
    }

    /** "facebook"/"twitter" -> {id, name} for the accounts given with a non-empty id. */
    private static Map<String, String[]> accounts(Req r) {
        Map<String, String[]> m = new LinkedHashMap<>();
        for (String type : new String[] {"facebook", "twitter"}) {
            String id = r.param(type + "_id");
            if (id != null && !id.isEmpty() && !id.equals("null")) m.put(type, new String[] {id, r.param(type + "_name")});
        }
        return m;
    }

    private Set<User> owners(Map<String, String[]> accounts) {
        Set<User> owners = new LinkedHashSet<>();
        for (User u : users.values()) {
            String[] fb = accounts.get("facebook"), tw = accounts.get("twitter");
            if ((fb != null && fb[0].equals(u.facebookId)) || (tw != null && tw[0].equals(u.twitterId))) owners.add(u);
        }
        return owners;
    }

    private void link(User target, Map<String, String[]> accounts) {
        for (User u : users.values()) {  // an account belongs to one user only
            if (u == target) continue;
            if (accounts.containsKey("facebook") && accounts.get("facebook")[0].equals(u.facebookId)) u.facebookId = u.facebookName = null;
            if (accounts.containsKey("twitter") && accounts.get("twitter")[0].equals(u.twitterId)) u.twitterId = u.twitterName = null;
        }
        String[] fb = accounts.get("facebook"), tw = accounts.get("twitter");
        if (fb != null) {
            target.facebookId = fb[0];
            if (fb[1] != null && !fb[1].isEmpty()) target.facebookName = fb[1];
        }
        if (tw != null) {
            target.twitterId = tw[0];
            if (tw[1] != null && !tw[1].isEmpty()) target.twitterName = tw[1];
        }
    }

    private User newUser(String area) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder key = new StringBuilder();
        for (byte x : b) key.append(String.format("%02x", x));
        User u = new User(key.toString(), normArea(area));
        users.put(u.key, u);
        return u;
    }

    private JSONObject userJson(User u) throws JSONException {
        JSONObject o = new JSONObject().put("userkey", u.key).put("area", u.area);
        if (u.facebookId != null) o.put("facebook_id", u.facebookId);
        if (u.facebookName != null) o.put("facebook_name", u.facebookName);
        if (u.twitterId != null) o.put("twitter_id", u.twitterId);
        if (u.twitterName != null) o.put("twitter_name", u.twitterName);
        return o;
    }

    private Reply subscribe(Req r, User user) throws JSONException {
        if (!r.method.equals("GET")) {
            boolean delete = "1".equals(r.param("delete"));
            for (String id : r.list("feed_list")) {
                if (delete) user.subs.remove(id);
                else if (feedById.containsKey(id)) user.subs.add(id);
            }
        }
        JSONArray list = new JSONArray();
        for (JSONObject f : feeds) if (user.subs.contains(f.getString("id"))) list.put(feedJson(f));
        return Reply.json(200, new JSONObject().put("list", list));
    }

    private Reply feedList(Req r) throws JSONException {
        String area = normArea(r.param("area"));
        JSONArray list = new JSONArray(), recommend = new JSONArray();
        Set<String> rec = new LinkedHashSet<>();
        JSONObject recs = data.getJSONObject("recommend");
        for (String a : new String[] {GLOBAL, area}) {
            JSONArray ids = recs.optJSONArray(a);
            for (int i = 0; ids != null && i < ids.length(); i++) rec.add(ids.getString(i));
        }
        for (JSONObject f : feeds) list.put(feedJson(f));
        for (String id : rec) if (feedById.containsKey(id)) recommend.put(feedJson(feedById.get(id)));
        return Reply.json(200, new JSONObject().put("list", list).put("recommend", recommend));
    }

    private Reply entryList(Req r, User user) throws JSONException {
        String id = r.param("id"), area = r.param("area");
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(r.param("page")));
        } catch (Exception ignored) {
            // first page
        }
        List<JSONObject> found = new ArrayList<>();
        JSONArray newsOut = new JSONArray();
        if (id != null) {
            JSONObject feed = feedById.get(id);
            if (feed == null) return error("unknown feed: " + id);
            for (JSONObject e : entries) if (feedHas(feed, e)) found.add(e);
        } else if (area != null) {
            String a = normArea(area);
            List<JSONObject> subscribed = new ArrayList<>();
            if (user != null) for (String s : user.subs) if (feedById.containsKey(s)) subscribed.add(feedById.get(s));
            for (JSONObject e : entries) {
                for (JSONObject f : subscribed) {
                    if (feedHas(f, e)) {
                        found.add(e);
                        break;
                    }
                }
            }
            if (page == 1) {
                for (JSONObject n : news) if (inArea(n, a)) newsOut.put(entryJson(n, user));
            }
        } else {
            return error("entry_list needs id or area");
        }
        JSONArray list = new JSONArray();
        int from = (page - 1) * pageSize, to = Math.min(found.size(), from + pageSize);
        for (int i = from; i < to; i++) list.put(entryJson(found.get(i), user));
        String next = "";
        if (to < found.size()) {
            StringBuilder q = new StringBuilder();
            for (String part : r.rawQuery.split("&")) {
                if (part.isEmpty() || part.startsWith("access_token=") || part.startsWith("page=")) continue;
                q.append(q.length() == 0 ? "" : "&").append(part);
            }
            next = "/api/entry_list?" + q + (q.length() == 0 ? "" : "&") + "page=" + (page + 1);
        }
        return Reply.json(200, new JSONObject().put("list", list).put("news", newsOut).put("next", next));
    }

    private Reply hotTopic(Req r, User user) throws JSONException {
        String area = normArea(r.param("area") != null ? r.param("area") : user != null ? user.area : GLOBAL);
        JSONArray list = new JSONArray();
        long update = 0;
        for (JSONObject t : topics(area)) {
            list.put(feedJson(t));
            for (JSONObject e : entries) if (feedHas(t, e)) update = Math.max(update, e.getLong("date"));
        }
        if (update == 0 && !entries.isEmpty()) update = entries.get(0).getLong("date");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return Reply.json(200, new JSONObject().put("list", list).put("update", update)
                .put("update_text", fmt.format(new Date(update * 1000L))));
    }

    private Reply dashboard(Req r, User user) throws JSONException {
        String userArea = normArea(r.param("user_area") != null ? r.param("user_area") : user != null ? user.area : GLOBAL);
        String topicArea = r.param("hottopic_area") != null ? normArea(r.param("hottopic_area")) : userArea;
        JSONArray images = new JSONArray(), latest = new JSONArray(), hot = new JSONArray();
        for (JSONObject e : entries) {
            JSONObject f = feedById.get(e.optString("feed_id"));
            if (f == null || !inArea(f, userArea)) continue;
            if (images.length() < 5 && !e.optString("image").isEmpty()) images.put(entryJson(e, user));
            if (latest.length() < 5) latest.put(entryJson(e, user));
        }
        for (JSONObject t : topics(topicArea)) hot.put(feedJson(t));
        JSONArray panels = new JSONArray(data.getJSONArray("panels").toString());
        return Reply.json(200, new JSONObject().put("images", images).put("entry_list", latest)
                .put("panels", panels).put("hottopics", hot));
    }

    private Reply read(Req r, User user) throws JSONException {
        JSONArray done = new JSONArray();
        for (String id : r.list("entry_ids")) {
            if (entryIds.contains(id)) {
                user.reads.add(id);
                done.put(id);
            }
        }
        return Reply.json(200, new JSONObject().put("entry_ids", done));
    }

    /** Likes and unlikes both arrive as POST: each entry's like flips for this user. */
    private Reply like(Req r, User user) throws JSONException {
        JSONArray done = new JSONArray();
        for (String id : new LinkedHashSet<>(r.list("entry_ids"))) {
            if (!entryIds.contains(id)) continue;
            boolean now = !user.likes.remove(id);
            if (now) user.likes.add(id);
            done.put(new JSONObject().put("id", id).put("like", now ? 1 : 0));
        }
        return Reply.json(200, new JSONObject().put("list", done));
    }

    // ---- helpers ----

    private static Reply error(String message) throws JSONException {
        return Reply.json(200, errorJson(message));
    }

    private static JSONObject errorJson(String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message));
    }

    static String normArea(String area) {
        if (area == null || area.isEmpty() || area.equalsIgnoreCase(GLOBAL) || area.equals("null")) return GLOBAL;
        return area.toUpperCase(Locale.US);
    }

    private static boolean inArea(JSONObject o, String area) throws JSONException {
        JSONArray a = o.optJSONArray("areas");
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.getString(i).equals(area) || a.getString(i).equals(GLOBAL)) return true;
        }
        return false;
    }

    private List<JSONObject> topics(String area) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f : feeds) if (f.getString("type").equals("topic") && normArea(f.optString("area")).equals(area)) out.add(f);
        return out;
    }

    /** An entry belongs to a feed by feed_id, or to a topic when its title or content holds the keyword. */
    private static boolean feedHas(JSONObject feed, JSONObject entry) throws JSONException {
        if (feed.getString("type").equals("topic")) {
            String kw = feed.optString("keyword").toLowerCase(Locale.ROOT);
            String text = (entry.optString("title") + " " + entry.optString("content")).toLowerCase(Locale.ROOT);
            return !kw.isEmpty() && text.contains(kw);
        }
        return feed.getString("id").equals(entry.optString("feed_id"));
    }

    private JSONObject feedJson(JSONObject f) throws JSONException {
        JSONObject o = new JSONObject(f.toString());
        int count = 0;
        for (JSONObject e : entries) if (feedHas(f, e)) count++;
        o.put("count", count);
        if (!f.getString("type").equals("topic")) {
            o.remove("keyword");
            o.remove("area");
        }
        return o;
    }

    private JSONObject entryJson(JSONObject e, User user) throws JSONException {
        String id = e.getString("id");
        JSONObject o = new JSONObject().put("id", id).put("title", e.optString("title")).put("content", e.optString("content"))
                .put("url", e.optString("url")).put("image", e.optString("image")).put("feed_id", e.optString("feed_id"))
                .put("date", e.getLong("date"))
                .put("like", user != null && user.likes.contains(id) ? 1 : 0)
                .put("read", user != null && user.reads.contains(id) ? 1 : 0);
        if (e.has("urls")) o.put("urls", new JSONArray(e.getJSONArray("urls").toString()));
        return o;
    }

    // ---- for tests (through ApiServer) ----

    synchronized String createUser(String area) {
        return newUser(area).key;
    }

    synchronized JSONObject userJson(String key) throws JSONException {
        User u = users.get(key);
        return u == null ? null : userJson(u);
    }

    synchronized void subscribe(String key, String... feedIds) {
        User u = need(key);
        for (String id : feedIds) {
            if (!feedById.containsKey(id)) throw new IllegalArgumentException("unknown feed " + id);
            u.subs.add(id);
        }
    }

    synchronized Set<String> subscriptions(String key) { return copy(need(key).subs); }

    synchronized Set<String> likes(String key) { return copy(need(key).likes); }

    synchronized Set<String> reads(String key) { return copy(need(key).reads); }

    synchronized void setCurrentVersion(String v) { currentVersion = v; }

    synchronized JSONObject data() throws JSONException { return new JSONObject(data.toString()); }

    private User need(String key) {
        User u = users.get(key);
        if (u == null) throw new IllegalArgumentException("unknown user " + key);
        return u;
    }

    private static Set<String> copy(Set<String> s) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(s));
    }
}
