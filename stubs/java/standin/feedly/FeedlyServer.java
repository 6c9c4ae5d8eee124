/*
 * Stand-in for the Feedly cloud API (https://cloud.feedly.com/v3) and its sign-in, for runs and
 * tests. Serves plain http on 127.0.0.1; state lives in memory, seeded from stubs/data/feedly.json
 * (or the file named by the system property standin.feedly.data). Entry times are seeded as ages
 * before start.
 */
package standin.feedly;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public final class FeedlyServer {
    static final long TOKEN_LIFE = 3600;

    static final class Feed {
        String id, title, website;
        boolean subscribed;
        long added, asOf, markedAt;
        final List<String> cats = new ArrayList<>();
    }

    static final class Entry {
        String id, feed, title, author, content, summary, link;
        JSONObject enclosure;
        long crawled, markedAt;
        int seq;
        boolean read;
        final Set<String> tags = new HashSet<>();
        long key() { return crawled * 1000 + seq; }
    }

    static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Failure(int code, String message) { super(message); this.code = code; }
    }

    private final HttpServer http;
    private final long start = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private final JSONObject user;
    private final String userId, email;
    private final Map<String, String> categories = new LinkedHashMap<>();
    private final Map<String, Feed> feeds = new LinkedHashMap<>();
    private final List<Entry> entries = new ArrayList<>();
    private final Set<String> codes = new HashSet<>();
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final List<String> requestLog = new ArrayList<>();

    private FeedlyServer(int port, JSONObject seed) throws IOException, JSONException {
        user = seed.getJSONObject("user");
        userId = user.getString("id");
        email = user.getString("email");
        JSONArray cs = seed.getJSONArray("categories");
        for (int i = 0; i < cs.length(); i++) categories.put(categoryId(cs.getString(i)), cs.getString(i));
        JSONArray fs = seed.getJSONArray("feeds");
        for (int i = 0; i < fs.length(); i++) {
            JSONObject o = fs.getJSONObject(i);
            Feed f = feed(o.getString("id"), o.getString("title"), o.getString("website"));
            f.subscribed = true;
            f.added = start - (30 - i) * 86400000L;
            JSONArray fc = o.getJSONArray("categories");
            for (int j = 0; j < fc.length(); j++) f.cats.add(categoryId(fc.getString(j)));
        }
        JSONArray es = seed.getJSONArray("entries");
        for (int i = 0; i < es.length(); i++) {
            JSONObject o = es.getJSONObject(i);
            Entry e = entry(o.getString("id"), o.getString("feed"), o.getString("title"),
                    start - o.getLong("ageMinutes") * 60000);
            e.author = o.optString("author", null);
            e.content = o.optString("content", null);
            e.summary = o.optString("summary", null);
            e.link = o.getString("link");
            e.enclosure = o.optJSONObject("enclosure");
            e.read = o.optBoolean("read");
            if (e.read) e.markedAt = Math.min(start, e.crawled + 60000);
            if (o.optBoolean("saved")) e.tags.add(tagId("global.saved"));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static FeedlyServer start(int port) {
        try {
            String file = System.getProperty("standin.feedly.data", "stubs/data/feedly.json");
            return new FeedlyServer(port, new JSONObject(new String(Files.readAllBytes(Paths.get(file)),
                    StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("feedly stand-in did not start", e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String hostMapping() { return "cloud.feedly.com=127.0.0.1:" + port(); }

    public void stop() { http.stop(0); }

    public String userId() { return userId; }

    /** Makes every access token issued so far answer 401; refresh tokens stay valid. */
    public synchronized void expireAccessTokens() { accessTokens.replaceAll((t, expiry) -> 0L); }

    /** A code as the sign-in page would hand out, to be exchanged at /v3/auth/token. */
    public synchronized String newAuthCode() {
        String code = "code" + hex(16);
        codes.add(code);
        return code;
    }

    public synchronized boolean isRead(String entryId) { return find(entryId).read; }

    public synchronized boolean isSaved(String entryId) { return find(entryId).tags.contains(tagId("global.saved")); }

    public synchronized List<String> subscriptionIds() {
        List<String> ids = new ArrayList<>();
        for (Feed f : feeds.values()) if (f.subscribed) ids.add(f.id);
        return ids;
    }

    /** Adds an unread entry crawled now to a known feed and returns its id. */
    public synchronized String addEntry(String feedId, String title) {
        String id = hex(8) + "=_" + Long.toHexString(System.currentTimeMillis()) + ":" + entries.size() + ":" + hex(4);
        Entry e = entry(id, feedId, title, System.currentTimeMillis());
        e.link = feeds.get(feedId).website + "#" + e.seq;
        e.content = "<p>" + title + "</p>";
        return id;
    }

    /** Requests seen so far, as "METHOD /path?query". */
    public synchronized List<String> requests() { return new ArrayList<>(requestLog); }

    private Feed feed(String id, String title, String website) {
        Feed f = new Feed();
        f.id = id;
        f.title = title;
        f.website = website;
        feeds.put(id, f);
        return f;
    }

    private Entry entry(String id, String feed, String title, long crawled) {
        if (!feeds.containsKey(feed)) throw new IllegalArgumentException("unknown feed " + feed);
        Entry e = new Entry();
        e.id = id;
        e.feed = feed;
        e.title = title;
        e.crawled = crawled;
        e.seq = entries.size();
        entries.add(e);
        return e;
    }

    private Entry find(String entryId) {
        for (Entry e : entries) if (e.id.equals(entryId)) return e;
        throw new IllegalArgumentException("unknown entry " + entryId);
    }

    private String categoryId(String label) { return "user/" + userId + "/category/" + label; }

    private String tagId(String label) { return "user/" + userId + "/tag/" + label; }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Ids with the user's id or email are made canonical; a bare name becomes a category or tag of the user. */
    private String canon(String id, String kind) throws Failure {
        if (id.startsWith("feed/")) return id;
        String[] p = id.split("/", 4);
        if (p.length == 4 && p[0].equals("user") && (p[1].equals(userId) || p[1].equals(email)))
            return "user/" + userId + "/" + p[2] + "/" + p[3];
        if (!id.contains("/") && !id.isEmpty()) return "user/" + userId + "/" + kind + "/" + id;
        throw new Failure(p.length == 4 && p[0].equals("user") ? 403 : 400, "bad id " + id);
    }

    private boolean feedIn(Feed f, String streamId) {
        if (streamId.startsWith("feed/")) return f.id.equals(streamId);
        if (!f.subscribed) return false;
        return streamId.equals(categoryId("global.all")) || f.cats.contains(streamId);
    }

    private List<Entry> stream(String streamId) {
        List<Entry> out = new ArrayList<>();
        boolean tag = streamId.startsWith("user/" + userId + "/tag/");
        for (Entry e : entries)
            if (tag ? e.tags.contains(streamId) : feedIn(feeds.get(e.feed), streamId)) out.add(e);
        return out;
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getRawPath(), query = x.getRequestURI().getRawQuery();
        requestLog.add(x.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        int code = 200;
        Object body;
        try {
            Map<String, String> q = params(query);
            String[] raw = path.startsWith("/v3/") ? path.substring(4).split("/") : new String[0];
            String[] seg = new String[raw.length];
            StringBuilder route = new StringBuilder(x.getRequestMethod()).append(' ');
            for (int i = 0; i < raw.length; i++) {
                seg[i] = decode(raw[i]);
                boolean named = i == 0 || (i == 1 && seg[0].matches("auth|streams|markers"));
                route.append(i == 0 ? "" : "/").append(named ? seg[i] : "*");
            }
            String r = route.toString();
            if (r.equals("GET auth/auth")) {
                x.getResponseHeaders().set("Location", authorize(q));
                code = 302;
                body = "";
            } else if (r.equals("POST auth/token")) {
                q.putAll(params(readBody(x), x.getRequestHeaders().getFirst("Content-Type")));
                body = token(q);
            } else {
                authorizeRequest(x.getRequestHeaders().getFirst("Authorization"));
                body = api(r, seg, q, x.getRequestMethod().equals("GET") ? "" : readBody(x));
            }
        } catch (Failure f) {
            code = f.code;
            body = error(f.code, f.getMessage());
        } catch (JSONException | IllegalArgumentException e) {
            code = 400;
            body = error(400, String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            code = 500;
            body = error(500, String.valueOf(e));
        }
        send(x, code, body.toString());
    }

    private Object api(String route, String[] s, Map<String, String> q, String body) throws Failure, JSONException {
        switch (route) {
            case "GET profile": return profile();
            case "GET categories": {
                JSONArray a = new JSONArray();
                for (Map.Entry<String, String> c : categories.entrySet())
                    a.put(new JSONObject().put("id", c.getKey()).put("label", c.getValue()));
                return a;
            }
            case "GET subscriptions": {
                JSONArray a = new JSONArray();
                for (Feed f : feeds.values()) if (f.subscribed) a.put(subscription(f));
                return a;
            }
            case "POST subscriptions": return subscribe(new JSONObject(body));
            case "DELETE subscriptions/*": {
                Feed f = feeds.get(s[1]);
                if (f == null || !f.subscribed) throw new Failure(404, "not subscribed to " + s[1]);
                f.subscribed = false;
                return "";
            }
            case "GET feeds/*": {
                Feed f = feeds.get(s[1]);
                if (f == null) throw new Failure(404, "unknown feed " + s[1]);
                // Here "subscribers" is only 1 or 0, depending on this user's subscription, and
                // "state" is always "alive". Feedly reports how many of its users follow the feed.
                return new JSONObject().put("id", f.id).put("feedId", f.id).put("title", f.title)
                        .put("website", f.website).put("updated", newest(stream(f.id), f.added))
                        .put("subscribers", f.subscribed ? 1 : 0).put("state", "alive");
            }
            case "GET streams/contents": return contents(q);
            case "GET markers/reads": return reads(Long.parseLong(q.getOrDefault("newerThan", "0")));
            case "POST markers": return mark(new JSONObject(body));
            case "PUT tags/*": {
                JSONObject o = new JSONObject(body);
                List<String> ids = new ArrayList<>();
                if (o.has("entryId")) ids.add(o.getString("entryId"));
                JSONArray a = o.optJSONArray("entryIds");
                for (int i = 0; a != null && i < a.length(); i++) ids.add(a.getString(i));
                if (ids.isEmpty()) throw new Failure(400, "no entryId");
                for (String tag : s[1].split(","))
                    for (String id : ids) find(id).tags.add(canon(tag, "tag"));
                return "";
            }
            case "DELETE tags/*/*": {
                for (String tag : s[1].split(","))
                    for (String id : s[2].split(",")) find(id).tags.remove(canon(tag, "tag"));
                return "";
            }
            // Every route not matched above answers 404. Feedly offers many more endpoints, such
            // as feed search and fetching entries by id.
            default: throw new Failure(404, "no such resource: " + route);
        }
    }

    /**
     * Here sign-in answers at once with a 302 carrying a fresh code. It only checks that
     * client_id, response_type=code and redirect_uri are present. Feedly first shows its sign-in
     * page and redirects only after the user signs in and approves the client.
     */
    private String authorize(Map<String, String> q) throws Failure {
        String redirect = q.get("redirect_uri");
        if (!"code".equals(q.get("response_type")) || redirect == null || q.get("client_id") == null)
            throw new Failure(400, "client_id, response_type=code and redirect_uri are required");
        if (!redirect.contains("?") && redirect.indexOf('/', redirect.indexOf("//") + 2) < 0) redirect += "/";
        return redirect + (redirect.contains("?") ? "&" : "?") + "code=" + newAuthCode()
                + "&state=" + q.getOrDefault("state", "");
    }

    /**
     * A client_secret must be present, but it is never compared with any value, and every
     * client_id is accepted. Feedly rejects client credentials it does not know.
     */
    private JSONObject token(Map<String, String> q) throws Failure, JSONException {
        if (q.get("client_id") == null || q.get("client_secret") == null)
            throw new Failure(400, "client_id and client_secret are required");
        String grant = q.getOrDefault("grant_type", "");
        JSONObject o = new JSONObject().put("id", userId).put("token_type", "Bearer")
                .put("expires_in", TOKEN_LIFE).put("plan", "standard");
        if (grant.equals("authorization_code")) {
            String code = q.get("code");
            if (code == null || !codes.remove(code)) throw new Failure(400, "invalid code");
            String refresh = "rt" + hex(16);
            refreshTokens.add(refresh);
            o.put("refresh_token", refresh).put("state", q.getOrDefault("state", ""));
        } else if (grant.equals("refresh_token")) {
            if (!refreshTokens.contains(q.get("refresh_token"))) throw new Failure(400, "invalid refresh token");
        } else throw new Failure(400, "unsupported grant_type " + grant);
        String access = "at" + hex(16);
        accessTokens.put(access, System.currentTimeMillis() + TOKEN_LIFE * 1000);
        return o.put("access_token", access);
    }

    private void authorizeRequest(String header) throws Failure {
        String token = header == null ? "" : header.replaceFirst("^(OAuth|Bearer) ", "");
        Long expiry = accessTokens.get(token);
        if (expiry == null) throw new Failure(401, "unauthorized access");
        if (expiry < System.currentTimeMillis()) throw new Failure(401, "token expired");
    }

    private JSONObject profile() throws JSONException {
        return new JSONObject().put("id", userId).put("email", email)
                .put("givenName", user.getString("givenName")).put("familyName", user.getString("familyName"))
                .put("fullName", user.getString("givenName") + " " + user.getString("familyName"))
                .put("locale", user.getString("locale")).put("wave", "2024.1").put("client", "feedly")
                .put("created", start - 400 * 86400000L);
    }

    private JSONObject subscription(Feed f) throws JSONException {
        JSONArray cats = new JSONArray();
        for (String c : f.cats) cats.put(new JSONObject().put("id", c).put("label", categories.get(c)));
        return new JSONObject().put("id", f.id).put("title", f.title).put("website", f.website)
                .put("categories", cats).put("updated", newest(stream(f.id), f.added)).put("added", f.added)
                .put("sortid", String.format("%08X", f.id.hashCode()));
    }

    private String subscribe(JSONObject o) throws Failure, JSONException {
        String id = o.getString("id");
        if (!id.startsWith("feed/") || id.length() == 5) throw new Failure(400, "subscription id must be feed/<url>");
        Feed f = feeds.get(id);
        // An unknown feed is created with its URL as both title and website and is never fetched,
        // so it has no entries until addEntry adds some. Feedly fetches the feed to fill in its
        // details and articles.
        if (f == null) f = feed(id, id.substring(5), id.substring(5));
        if (!f.subscribed) f.added = System.currentTimeMillis();
        f.subscribed = true;
        if (!o.optString("title").isEmpty()) f.title = o.getString("title");
        JSONArray cats = o.optJSONArray("categories");
        if (cats != null) {
            f.cats.clear();
            for (int i = 0; i < cats.length(); i++) {
                JSONObject c = cats.getJSONObject(i);
                String cid = canon(c.getString("id"), "category");
                categories.putIfAbsent(cid, c.optString("label", cid.substring(cid.lastIndexOf('/') + 1)));
                f.cats.add(cid);
            }
        }
        return "";
    }

    private long newest(List<Entry> list, long fallback) {
        long n = fallback;
        for (Entry e : list) n = Math.max(n, e.crawled);
        return n;
    }

    private JSONObject contents(Map<String, String> q) throws Failure, JSONException {
        String given = q.get("streamId");
        if (given == null) throw new Failure(400, "streamId is required");
        String sid = canon(given, "category");
        int count = Math.max(1, Math.min(1000, Integer.parseInt(q.getOrDefault("count", "20"))));
        boolean oldest = "oldest".equals(q.get("ranked")), unreadOnly = "true".equals(q.get("unreadOnly"));
        long newerThan = Long.parseLong(q.getOrDefault("newerThan", "0"));
        String cont = q.get("continuation");
        long from = cont == null || cont.isEmpty() ? (oldest ? Long.MIN_VALUE : Long.MAX_VALUE) : Long.parseLong(cont, 36);
        List<Entry> all = stream(sid), page = new ArrayList<>();
        all.sort((a, b) -> oldest ? Long.compare(a.key(), b.key()) : Long.compare(b.key(), a.key()));
        JSONObject o = new JSONObject().put("id", given).put("updated", newest(all, 0));
        if (feeds.containsKey(sid)) o.put("title", feeds.get(sid).title);
        else if (categories.containsKey(sid)) o.put("title", categories.get(sid));
        for (Entry e : all) {
            if ((unreadOnly && e.read) || e.crawled <= newerThan || (oldest ? e.key() < from : e.key() > from)) continue;
            if (page.size() == count) {
                o.put("continuation", Long.toString(e.key(), 36));
                break;
            }
            page.add(e);
        }
        JSONArray items = new JSONArray();
        for (Entry e : page) items.put(item(e));
        return o.put("items", items);
    }

    private JSONObject item(Entry e) throws JSONException {
        Feed f = feeds.get(e.feed);
        // "published" is always two minutes before "crawled", and content and summary below always
        // get direction "ltr". Feedly takes the published time from the feed itself and marks
        // right-to-left text as "rtl".
        JSONObject o = new JSONObject().put("id", e.id).put("title", e.title)
                .put("published", e.crawled - 120000).put("crawled", e.crawled).put("unread", !e.read)
                .put("alternate", new JSONArray().put(new JSONObject().put("href", e.link).put("type", "text/html")))
                .put("origin", new JSONObject().put("streamId", f.id).put("title", f.title).put("htmlUrl", f.website));
        if (e.author != null) o.put("author", e.author);
        if (e.content != null) o.put("content", new JSONObject().put("content", e.content).put("direction", "ltr"));
        if (e.summary != null) o.put("summary", new JSONObject().put("content", e.summary).put("direction", "ltr"));
        if (e.enclosure != null) o.put("enclosure", new JSONArray().put(e.enclosure));
        JSONArray tags = new JSONArray();
        // Each label is cut from the end of the tag id rather than stored, whereas Feedly returns
        // the label the user gave the tag.
        for (String t : e.tags) tags.put(new JSONObject().put("id", t).put("label", t.substring(t.lastIndexOf('/') + 1)));
        if (tags.length() > 0) o.put("tags", tags);
        return o;
    }

    private JSONObject reads(long newerThan) throws JSONException {
        JSONArray read = new JSONArray(), unread = new JSONArray(), fs = new JSONArray();
        for (Entry e : entries) if (e.markedAt > newerThan) (e.read ? read : unread).put(e.id);
        for (Feed f : feeds.values())
            if (f.markedAt > newerThan) fs.put(new JSONObject().put("id", f.id).put("asOf", f.asOf));
        return new JSONObject().put("entries", read).put("unread", unread).put("feeds", fs)
                .put("updated", System.currentTimeMillis());
    }

    private String mark(JSONObject o) throws Failure, JSONException {
        String action = o.getString("action"), type = o.getString("type");
        long now = System.currentTimeMillis();
        if (type.equals("entries")) {
            JSONArray ids = o.getJSONArray("entryIds");
            for (int i = 0; i < ids.length(); i++) {
                Entry e = find(ids.getString(i));
                switch (action) {
                    case "markAsRead": case "keepUnread":
                        e.read = action.equals("markAsRead");
                        e.markedAt = now;
                        break;
                    case "markAsSaved": e.tags.add(tagId("global.saved")); break;
                    case "markAsUnsaved": e.tags.remove(tagId("global.saved")); break;
                    default: throw new Failure(400, "unsupported action " + action + " for entries");
                }
            }
            return "";
        }
        // Feeds and categories accept only markAsRead here, so undoMarkAsRead gets a 400. Feedly
        // also supports undoMarkAsRead for feeds and categories.
        if (!action.equals("markAsRead") || !(type.equals("feeds") || type.equals("categories")))
            throw new Failure(400, "unsupported action " + action + " for " + type);
        JSONArray ids = o.getJSONArray(type.equals("feeds") ? "feedIds" : "categoryIds");
        Entry last = o.has("lastReadEntryId") ? find(o.getString("lastReadEntryId")) : null;
        if (last == null && !o.has("asOf")) throw new Failure(400, "asOf or lastReadEntryId is required");
        long asOf = last != null ? last.crawled : o.getLong("asOf");
        long limit = last != null ? last.key() : asOf * 1000 + 999;
        for (int i = 0; i < ids.length(); i++) {
            String sid = canon(ids.getString(i), "category");
            if (type.equals("feeds") != sid.startsWith("feed/")) throw new Failure(400, "bad id " + sid);
            for (Entry e : stream(sid)) {
                if (e.key() <= limit && !e.read) {
                    e.read = true;
                    e.markedAt = now;
                }
            }
            for (Feed f : feeds.values()) {
                if (feedIn(f, sid)) {
                    f.asOf = Math.max(f.asOf, asOf);
                    f.markedAt = now;
                }
            }
        }
        return "";
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("errorCode", code).put("errorMessage", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }


    private static String readBody(HttpExchange x) throws IOException {
        try (InputStream in = x.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> params(String body, String contentType) throws JSONException {
        Map<String, String> p = new HashMap<>();
        if (body.trim().startsWith("{")) {
            JSONObject o = new JSONObject(body);
            for (String k : o.keySet()) p.put(k, o.get(k).toString());
        } else if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            p.putAll(params(body));
        }
        return p;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query == null) return p;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return p;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        String accept = x.getRequestHeaders().getFirst("Accept-Encoding");
        if (b.length > 0) {
            x.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            if (accept != null && accept.contains("gzip")) {
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                try (GZIPOutputStream g = new GZIPOutputStream(z)) { g.write(b); }
                b = z.toByteArray();
                x.getResponseHeaders().set("Content-Encoding", "gzip");
            }
        }
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
