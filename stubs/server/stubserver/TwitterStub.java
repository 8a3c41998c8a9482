// Stand-in for the app's API server (and the Twitter sign-in endpoints), for tests and the start; not the real service.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.ApiServer.Reply;
import stubserver.ApiServer.Req;

/**
 * The Twitter endpoints twitter4j calls, under {@code /twitter/}: OAuth 1.0a request token,
 * authorise page (approves at once and redirects to the callback with a verifier), access token,
 * {@code account/verify_credentials.json} and {@code statuses/update.json}, all for the one
 * stand-in account of the data file. Requests must carry an OAuth header with a known consumer
 * key, a token this stub issued, and a valid HMAC-SHA1 signature.
 */
final class TwitterStub {
    private static final SecureRandom RANDOM = new SecureRandom();

    private JSONObject account;
    private String consumerKey, consumerSecret;
    /** request token -> {secret, callback, verifier} */
    private final Map<String, String[]> requestTokens = new HashMap<>();
    /** access token -> secret */
    private final Map<String, String> accessTokens = new HashMap<>();
    private final List<JSONObject> tweets = new ArrayList<>();
    private long nextTweetId;

    synchronized void load(JSONObject twitter) throws JSONException {
        consumerKey = twitter.getString("consumer_key");
        consumerSecret = twitter.getString("consumer_secret");
        account = twitter.getJSONObject("account");
        requestTokens.clear();
        accessTokens.clear();
        tweets.clear();
        nextTweetId = 1000000000000000000L;
    }

    synchronized Reply handle(Req r) throws JSONException {
        String p = r.path.substring("/twitter".length());
        if (p.equals("/oauth/authorize") || p.equals("/oauth/authenticate")) return authorize(r);
        Map<String, String> oauth = oauthHeader(r.header("Authorization"));
        if (p.equals("/oauth/request_token")) return requestToken(r, oauth);
        if (p.equals("/oauth/access_token")) return accessToken(r, oauth);
        if (p.endsWith("/account/verify_credentials.json")) {
            String problem = checkAccess(r, oauth);
            return problem != null ? apiError(401, 89, problem) : Reply.json(200, userJson(true));
        }
        if (p.endsWith("/statuses/update.json")) {
            if (!r.method.equals("POST")) return apiError(405, 34, "statuses/update needs POST");
            String problem = checkAccess(r, oauth);
            if (problem != null) return apiError(401, 89, problem);
            String text = r.param("status");
            // The text is stored as given, with no length limit and no duplicate check, unlike
            // Twitter, which rejects a status over its character limit or one identical to the
            // account's latest.
            if (text == null || text.isEmpty()) return apiError(403, 170, "Missing required parameter: status.");
            JSONObject status = statusJson(nextTweetId++, text);
            tweets.add(status);
            return Reply.json(200, status);
        }
        return apiError(404, 34, "Sorry, that page does not exist.");
    }

    private Reply requestToken(Req r, Map<String, String> oauth) {
        String problem = checkSignature(r, oauth, "");
        if (problem != null) return Reply.text(401, problem);
        String token = random(), secret = random();
        String callback = oauth.getOrDefault("oauth_callback", r.param("oauth_callback"));
        requestTokens.put(token, new String[] {secret, callback == null ? "oob" : callback, null});
        return form("oauth_token", token, "oauth_token_secret", secret, "oauth_callback_confirmed", "true");
    }

    /** The user's approval, at once: a verifier is issued and the browser sent to the callback. */
    private Reply authorize(Req r) {
        String token = r.param("oauth_token");
        String[] rt = token == null ? null : requestTokens.get(token);
        if (rt == null) return Reply.html(403, "<html><body>Unknown or expired request token.</body></html>");
        // Approval is immediate, with no sign-in or consent page, unlike Twitter, which has the
        // user log in and authorise the app before a verifier is issued.
        rt[2] = random().substring(0, 20);
        String callback = rt[1];
        if (callback == null || callback.isEmpty() || callback.equals("oob")) {
            return Reply.html(200, "<html><body>Stand-in Twitter: authorised. PIN <code id=\"oauth_pin\">" + rt[2] + "</code></body></html>");
        }
        return Reply.redirect(callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(rt[2]));
    }

    private Reply accessToken(Req r, Map<String, String> oauth) throws JSONException {
        String token = oauth.get("oauth_token");
        String[] rt = token == null ? null : requestTokens.get(token);
        if (rt == null) return Reply.text(401, "Invalid request token.");
        String problem = checkSignature(r, oauth, rt[0]);
        if (problem != null) return Reply.text(401, problem);
        String verifier = oauth.getOrDefault("oauth_verifier", r.param("oauth_verifier"));
        if (rt[2] == null || !rt[2].equals(verifier)) return Reply.text(401, "Invalid oauth_verifier parameter.");
        requestTokens.remove(token);
        String access = account.getLong("id") + "-" + random(), secret = random();
        accessTokens.put(access, secret);
        return form("oauth_token", access, "oauth_token_secret", secret,
                "user_id", String.valueOf(account.getLong("id")), "screen_name", account.getString("screen_name"));
    }

    private String checkAccess(Req r, Map<String, String> oauth) {
        String token = oauth.get("oauth_token");
        String secret = token == null ? null : accessTokens.get(token);
        if (secret == null) return "Invalid or expired token.";
        return checkSignature(r, oauth, secret);
    }

    /** Null when the consumer key is ours and oauth_signature is the HMAC-SHA1 of the request. */
    private String checkSignature(Req r, Map<String, String> oauth, String tokenSecret) {
        // oauth_timestamp and oauth_nonce are never checked, so an old or repeated signed request
        // passes, unlike Twitter, which rejects a timestamp too far from its own clock.
        if (oauth.isEmpty()) return "No OAuth Authorization header.";
        if (!consumerKey.equals(oauth.get("oauth_consumer_key"))) return "Unknown consumer key.";
        if (!"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) return "Only HMAC-SHA1 is supported.";
        List<String> params = new ArrayList<>();
        for (Map<String, List<String>> m : List.of(r.query, r.form)) {
            for (Map.Entry<String, List<String>> e : m.entrySet()) {
                for (String v : e.getValue()) params.add(enc(e.getKey()) + "=" + enc(v));
            }
        }
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) params.add(enc(e.getKey()) + "=" + enc(e.getValue()));
        }
        Collections.sort(params);
        String host = r.header("Host") == null ? "api-dev.example" : r.header("Host").toLowerCase(Locale.ROOT);
        if (host.endsWith(":80")) host = host.substring(0, host.length() - 3);
        // The base string always uses the http scheme and strips only a :80 port, whereas
        // Twitter's API URLs, and so its signature base strings, use https.
        String base = r.method + "&" + enc("http://" + host + r.path) + "&" + enc(String.join("&", params));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(oauth.get("oauth_signature")) ? null : "Invalid signature.";
        } catch (Exception e) {
            return "Signature check failed: " + e;
        }
    }

    /** {@code OAuth k="v", k2="v2"} -> decoded map. */
    static Map<String, String> oauthHeader(String header) {
        Map<String, String> m = new LinkedHashMap<>();
        if (header == null || !header.regionMatches(true, 0, "OAuth ", 0, 6)) return m;
        for (String part : header.substring(6).split(",")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            String v = part.substring(eq + 1).trim();
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            m.put(Req.decode(part.substring(0, eq).trim()), Req.decode(v.replace("+", "%2B")));
        }
        return m;
    }

    /** RFC 3986 percent-encoding, as OAuth signs with. */
    static String enc(String s) {
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~') {
                out.append(c);
            } else {
                out.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return out.toString();
    }

    private static Reply form(String... kv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) s.append(i == 0 ? "" : "&").append(enc(kv[i])).append('=').append(enc(kv[i + 1]));
        return new Reply(200, "application/x-www-form-urlencoded", s.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply apiError(int status, int code, String message) {
        try {
            return Reply.json(status, new JSONObject().put("errors",
                    new JSONArray().put(new JSONObject().put("code", code).put("message", message))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random() {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String twitterDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** A user object as UserJSONImpl reads it; withStatus adds the latest tweet. */
    private JSONObject userJson(boolean withStatus) throws JSONException {
        long id = account.getLong("id");
        String img = "http://api-dev.example/images/twitter-" + account.getString("screen_name") + ".png";
        // Follower, friend, listed and favourite counts are fixed at 0 and the profile fields are
        // constants, unlike Twitter, which reports the account's real data.
        JSONObject u = new JSONObject().put("id", id).put("id_str", String.valueOf(id))
                .put("name", account.getString("name")).put("screen_name", account.getString("screen_name"))
                .put("location", "").put("description", "Stand-in account of the stub server").put("url", JSONObject.NULL)
                .put("protected", false).put("verified", false).put("followers_count", 0).put("friends_count", 0)
                .put("listed_count", 0).put("favourites_count", 0).put("statuses_count", tweets.size())
                .put("created_at", twitterDate(account.optLong("created", 1500000000L) * 1000L))
                .put("utc_offset", JSONObject.NULL).put("time_zone", JSONObject.NULL).put("geo_enabled", false)
                .put("lang", "en").put("contributors_enabled", false).put("is_translator", false)
                .put("profile_image_url", img).put("profile_image_url_https", img)
                .put("profile_background_color", "C0DEED").put("profile_text_color", "333333")
                .put("profile_link_color", "1DA1F2").put("profile_sidebar_fill_color", "DDEEF6")
                .put("profile_sidebar_border_color", "C0DEED").put("profile_use_background_image", true)
                .put("default_profile", true).put("default_profile_image", false)
                .put("following", false).put("follow_request_sent", false).put("notifications", false);
        if (withStatus && !tweets.isEmpty()) {
            JSONObject last = new JSONObject(tweets.get(tweets.size() - 1).toString());
            last.remove("user");
            u.put("status", last);
        }
        return u;
    }

    private JSONObject statusJson(long id, String text) throws JSONException {
        // Entities are always empty arrays, unlike Twitter, which fills them with the hashtags,
        // mentions and links it finds in the text.
        JSONObject entities = new JSONObject().put("hashtags", new JSONArray()).put("symbols", new JSONArray())
                .put("user_mentions", new JSONArray()).put("urls", new JSONArray());
        return new JSONObject().put("created_at", twitterDate(System.currentTimeMillis())).put("id", id)
                .put("id_str", String.valueOf(id)).put("text", text).put("truncated", false).put("entities", entities)
                .put("source", "<a href=\"http://api-dev.example/\" rel=\"nofollow\">Stand-in</a>")
                .put("in_reply_to_status_id", JSONObject.NULL).put("in_reply_to_status_id_str", JSONObject.NULL)
                .put("in_reply_to_user_id", JSONObject.NULL).put("in_reply_to_user_id_str", JSONObject.NULL)
                .put("in_reply_to_screen_name", JSONObject.NULL).put("user", userJson(false))
                .put("geo", JSONObject.NULL).put("coordinates", JSONObject.NULL).put("place", JSONObject.NULL)
                .put("contributors", JSONObject.NULL).put("is_quote_status", false).put("retweet_count", 0)
                .put("favorite_count", 0).put("favorited", false).put("retweeted", false).put("lang", "en");
    }

    // ---- for tests (through ApiServer) ----

    synchronized List<String> tweets() {
        List<String> out = new ArrayList<>();
        for (JSONObject t : tweets) out.add(t.optString("text"));
        return out;
    }

    synchronized JSONObject account() throws JSONException {
        return new JSONObject().put("id", account.getLong("id")).put("id_str", String.valueOf(account.getLong("id")))
                .put("screen_name", account.getString("screen_name")).put("name", account.getString("name"));
    }
}
