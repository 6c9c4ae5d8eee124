/*
 * Stand-in for the CommaFeed server, used for runs and tests. Serves the REST paths the app's
 * commafeed package requests under http://127.0.0.1:PORT/rest/, with basic authentication, from
 * in-memory state seeded by stubs/data/commafeed.json (directory overridable with the system
 * property standin.data.dir). Entry dates in the seed are minutes before server start.
 */
package standin.commafeed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import javax.imageio.ImageIO;

public class CommaFeedServer {

    static class Category { String id, name, parentId; boolean expanded; }
    static class Subscription { long id; String title, url, link, categoryId; }
    static class Entry { String id, title, author, content; long feedId, date; boolean read, starred; }

    private final HttpServer server;
    private final long startTime = System.currentTimeMillis();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, Category> categories = new LinkedHashMap<>();
    private final Map<Long, Subscription> feeds = new LinkedHashMap<>();
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    private CommaFeedServer(int port) throws Exception {
        load(new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.data.dir", "stubs/data"), "commafeed.json")), StandardCharsets.UTF_8)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/", this::handle);
        server.start();
    }

    public static CommaFeedServer start(int port) {
        try {
            return new CommaFeedServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("CommaFeed stand-in could not start", e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    /** The server address as typed in the login form. */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/rest"; }

    public void stop() { server.stop(0); }

    public synchronized boolean isRead(String entryId) { return entry(entryId).read; }

    public synchronized boolean isStarred(String entryId) { return entry(entryId).starred; }

    public synchronized boolean isCollapsed(String categoryId) { return !category(categoryId).expanded; }

    /** Titles of the subscribed feeds, in the order they were added. */
    public synchronized List<String> feedTitles() {
        List<String> titles = new ArrayList<>();
        for (Subscription s : feeds.values()) titles.add(s.title);
        return titles;
    }

    /** Category id of the feed with this title, "all" for the root, null when not subscribed. */
    public synchronized String categoryOf(String feedTitle) {
        for (Subscription s : feeds.values())
            if (s.title.equals(feedTitle)) return s.categoryId == null ? "all" : s.categoryId;
        return null;
    }

    /** A new unread entry dated now, as when the server fetched its feed again; returns its id. */
    public synchronized String addEntry(long feedId, String title) {
        Entry e = new Entry();
        e.id = String.valueOf(1000 + entries.size());
        while (entries.containsKey(e.id)) e.id = String.valueOf(Long.parseLong(e.id) + 1);
        e.feedId = feed(feedId).id;
        e.title = title;
        e.author = "";
        e.content = "<p>" + title + "</p>";
        e.date = System.currentTimeMillis();
        entries.put(e.id, e);
        return e.id;
    }

    /** The user changed the password on the server, so the old one is refused. */
    public synchronized void changePassword(String user, String password) throws Exception {
        users.get(user).put("password", password);
    }

    private void load(JSONObject seed) throws Exception {
        JSONArray a = seed.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) users.put(a.getJSONObject(i).getString("name"), a.getJSONObject(i));
        a = seed.getJSONArray("categories");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Category c = new Category();
            c.id = o.getString("id");
            c.name = o.getString("name");
            c.parentId = o.isNull("parentId") ? null : o.getString("parentId");
            c.expanded = o.getBoolean("expanded");
            categories.put(c.id, c);
        }
        a = seed.getJSONArray("feeds");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            addFeed(o.getLong("id"), o.getString("title"), o.getString("url"), o.getString("link"), o.isNull("categoryId") ? null : o.getString("categoryId"));
        }
        a = seed.getJSONArray("entries");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Entry e = new Entry();
            e.id = o.getString("id");
            e.feedId = o.getLong("feedId");
            e.title = o.getString("title");
            e.author = o.getString("author");
            e.content = o.getString("content");
            e.date = startTime - o.getLong("ageMinutes") * 60000L;
            e.read = o.getBoolean("read");
            e.starred = o.getBoolean("starred");
            entries.put(e.id, e);
        }
    }

    private Subscription addFeed(long id, String title, String url, String link, String categoryId) {
        Subscription s = new Subscription();
        s.id = id;
        s.title = title;
        s.url = url;
        s.link = link;
        s.categoryId = categoryId;
        feeds.put(id, s);
        return s;
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] body = new byte[0];
        String type = "application/json; charset=UTF-8";
        try {
            String path = ex.getRequestURI().getPath().substring("/rest/".length());
            JSONObject user = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                code = 401;
            } else if (path.startsWith("feed/favicon/")) {
                body = favicon(Long.parseLong(path.substring("feed/favicon/".length())));
                type = "image/png";
            } else {
                String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (this) {
                    body = route(ex.getRequestMethod() + " " + path, query(ex.getRequestURI()), in, user).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (NoSuchElementException e) {
            code = 404;
        } catch (Exception e) {
            code = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject authenticate(String header) {
        // Only basic authentication is accepted; CommaFeed also accepts a logged-in session or the
        // user's API key.
        if (header == null || !header.startsWith("Basic ")) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        JSONObject user = colon < 0 ? null : users.get(pair.substring(0, colon));
        return user != null && user.optString("password").equals(pair.substring(colon + 1)) ? user : null;
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> q = new HashMap<>();
        if (uri.getRawQuery() != null)
            for (String part : uri.getRawQuery().split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private String route(String request, Map<String, String> q, String in, JSONObject user) throws Exception {
        switch (request) {
            case "GET user/profile": {
                JSONObject profile = new JSONObject(user.toString());
                profile.remove("password");
                return profile.toString();
            }
            case "GET category/get":
                return tree(null, "all", "All", true).toString();
            case "GET server/get":
                return new JSONObject().put("announcement", "").put("version", "stand-in").toString();
            case "GET category/entries": {
                String id = q.get("id");
                String name = id.equals("all") ? "All" : id.equals("starred") ? "Starred" : category(id).name;
                return page(id, name, select(id), q).toString();
            }
            case "GET feed/entries": {
                Subscription s = feed(Long.parseLong(q.get("id")));
                return page(q.get("id"), s.title, select("feed:" + s.id), q).toString();
            }
            case "POST entry/mark": {
                JSONObject b = new JSONObject(in);
                entry(b.getString("id")).read = b.getBoolean("read");
                return "";
            }
            case "POST feed/mark":
            case "POST category/mark": {
                JSONObject b = new JSONObject(in);
                String id = b.getString("id");
                List<Entry> list = request.startsWith("POST feed") ? select("feed:" + feed(Long.parseLong(id)).id) : select(id);
                long olderThan = b.optLong("olderThan");
                for (Entry e : list)
                    if (olderThan <= 0 || e.date < olderThan) e.read = b.getBoolean("read");
                return "";
            }
            case "POST entry/star": {
                JSONObject b = new JSONObject(in);
                entry(b.getString("id")).starred = b.getBoolean("starred");
                return "";
            }
            case "POST category/collapse": {
                JSONObject b = new JSONObject(in);
                category(b.getString("id")).expanded = !b.getBoolean("collapse");
                return "";
            }
            case "POST feed/fetch": {
                String url = new JSONObject(in).getString("url");
                // CommaFeed reads the title from the downloaded feed; here the title comes from
                // the host name alone.
                return new JSONObject().put("url", url).put("title", titleOf(url)).put("description", "").toString();
            }
            case "POST feed/subscribe": {
                JSONObject b = new JSONObject(in);
                String url = b.getString("url"), cat = b.isNull("categoryId") ? "all" : b.getString("categoryId");
                String host = titleOf(url), title = b.optString("title").isEmpty() ? host : b.getString("title");
                String categoryId = cat.isEmpty() || cat.equals("all") ? null : category(cat).id;
                for (Subscription s : feeds.values())
                    if (s.url.equals(url)) return String.valueOf(s.id);
                long id = 100;
                for (long k : feeds.keySet()) id = Math.max(id, k + 1);
                URI u = new URI(url);
                // The link is only the scheme and host, while CommaFeed takes the link from the
                // fetched feed.
                return String.valueOf(addFeed(id, title, url, u.getScheme() + "://" + u.getHost(), categoryId).id);
            }
            case "POST feed/unsubscribe": {
                long id = new JSONObject(in).getLong("id");
                feed(id);
                feeds.remove(id);
                entries.values().removeIf(e -> e.feedId == id);
                return "";
            }
            default:
                throw new NoSuchElementException(request);
        }
    }

    /** Entries of "all", "starred", a category with its subcategories, or "feed:ID". */
    private List<Entry> select(String id) {
        List<Entry> list = new ArrayList<>();
        if (!id.startsWith("feed:") && !id.equals("all") && !id.equals("starred")) category(id);
        for (Entry e : entries.values()) {
            Subscription s = feeds.get(e.feedId);
            boolean in = id.equals("all") || (id.equals("starred") ? e.starred
                    : id.startsWith("feed:") ? id.equals("feed:" + e.feedId) : within(s.categoryId, id));
            if (in) list.add(e);
        }
        return list;
    }

    private boolean within(String categoryId, String ancestor) {
        for (String c = categoryId; c != null; c = categories.get(c).parentId)
            if (c.equals(ancestor)) return true;
        return false;
    }

    /** One page of entries filtered by readType, newerThan, order, offset and limit. */
    private JSONObject page(String id, String name, List<Entry> list, Map<String, String> q) throws Exception {
        boolean unreadOnly = "unread".equals(q.get("readType")), idsOnly = "true".equals(q.get("onlyIds"));
        long newerThan = Long.parseLong(q.getOrDefault("newerThan", "0"));
        list.removeIf(e -> (unreadOnly && e.read) || (newerThan > 0 && e.date < newerThan));
        Comparator<Entry> byDate = Comparator.<Entry>comparingLong(e -> e.date).thenComparingLong(e -> Long.parseLong(e.id));
        list.sort("asc".equals(q.get("order")) ? byDate : byDate.reversed());
        int offset = Math.max(0, Integer.parseInt(q.getOrDefault("offset", "0")));
        int limit = Math.max(0, Integer.parseInt(q.getOrDefault("limit", "20")));
        JSONArray array = new JSONArray();
        for (Entry e : list.subList(Math.min(offset, list.size()), Math.min(offset + limit, list.size()))) {
            Subscription s = feeds.get(e.feedId);
            // These entries have fewer fields than CommaFeed's; feedLink and iconUrl are two that
            // are left out.
            JSONObject o = new JSONObject().put("id", e.id).put("feedId", String.valueOf(e.feedId)).put("feedName", s.title)
                    .put("feedUrl", s.url).put("read", e.read).put("starred", e.starred).put("date", e.date);
            if (!idsOnly)
                o.put("guid", s.link + "/" + e.id).put("title", e.title).put("author", e.author).put("content", e.content)
                        .put("url", s.link + "/" + e.id);
            array.put(o);
        }
        return new JSONObject().put("id", id).put("name", name).put("timestamp", System.currentTimeMillis())
                .put("hasMore", offset + limit < list.size()).put("entries", array);
    }

    /** Category node with its subcategories first, then its feeds; parentId null is the root. */
    private JSONObject tree(String parentId, String id, String name, boolean expanded) throws Exception {
        JSONArray children = new JSONArray(), subscriptions = new JSONArray();
        for (Category c : categories.values())
            if (Objects.equals(c.parentId, parentId)) children.put(tree(c.id, c.id, c.name, c.expanded));
        int position = 0;
        for (Subscription s : feeds.values()) {
            if (!Objects.equals(s.categoryId, parentId)) continue;
            int unread = 0;
            for (Entry e : entries.values()) if (e.feedId == s.id && !e.read) unread++;
            JSONObject o = new JSONObject().put("id", s.id).put("name", s.title).put("feedUrl", s.url).put("feedLink", s.link)
                    .put("iconUrl", "http://127.0.0.1:" + port() + "/rest/feed/favicon/" + s.id).put("unread", unread)
                    .put("position", position++).put("lastRefresh", startTime);
            if (s.categoryId != null) o.put("categoryId", s.categoryId);
            subscriptions.put(o);
        }
        return new JSONObject().put("id", id).put("name", name).put("expanded", expanded).put("children", children).put("feeds", subscriptions);
    }

    /** A 16x16 PNG in a colour computed from the feed title. */
    private byte[] favicon(long feedId) throws IOException {
        int rgb;
        // CommaFeed serves the icon of the feed's site instead.
        synchronized (this) { rgb = feed(feedId).title.hashCode() & 0xffffff; }
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Feed title for a URL without fetching it: the host name without "www.". */
    private static String titleOf(String url) throws Exception {
        String host = new URI(url.trim()).getHost();
        if (host == null) throw new IllegalArgumentException("not a feed url: " + url);
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    private Entry entry(String id) { return found(entries.get(id)); }

    private Category category(String id) { return found(categories.get(id)); }

    private Subscription feed(long id) { return found(feeds.get(id)); }

    private static <T> T found(T value) {
        if (value == null) throw new NoSuchElementException();
        return value;
    }
}
