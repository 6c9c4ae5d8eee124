/*
 * Stand-in for the InoReader API and its ClientLogin sign-in, for runs and tests. Serves the paths the app
 * calls over plain http on 127.0.0.1; answers are computed from in-memory state seeded from
 * stubs/data/inoreader.json. Times are Unix seconds, item dates are seed ages taken from the start time.
 */
package standin.inoreader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs a loopback HTTP server that answers ClientLogin and the reader API paths from in-memory
 * subscriptions and items. ClientLogin issues random tokens, and every API request must carry one
 * as "GoogleLogin auth=TOKEN" in its Authorization header. Each request's query and form-body
 * parameters are parsed first, then routed while holding the object's lock, the same lock the
 * public accessors use, so test checks never see a half-applied change. A RuntimeException or
 * JSONException from routing becomes a 400 reply with an "Error=" body. Stream reads filter by
 * stream, it, xt and ot, and sort newest first unless r=o. They return n items per page (default
 * 20, clamped to 1..1000), with a plain numeric offset as the continuation.
 */
public class InoReaderServer {
	static final String ITEM_PREFIX = "tag:google.com,2005:reader/item/";
	static final String STATE = "user/-/state/com.google/";
	static final String LABEL = "user/-/label/";
	static final String API = "/reader/api/0/";

	static class Sub {
		String id, title, htmlUrl;
		int sortId;
		final List<String> labels = new ArrayList<>();
	}

	static class Item {
		long id, published;
		Sub feed;
		String title, content, author, encUrl, encType;
		boolean read, starred;
	}

	private final HttpServer server;
	private final String userId, email, password;
	private final Map<String, Sub> subs = new LinkedHashMap<>();
	private final Map<Long, Item> items = new LinkedHashMap<>();
	private final Set<String> tokens = new HashSet<>();
	private final SecureRandom random = new SecureRandom();
	private int nextSortId = 1;

	/** Starts on 127.0.0.1 (port 0 = any free port), seeded from stubs/data/inoreader.json. */
	public static InoReaderServer start(int port) throws IOException {
		return start(port, Paths.get("stubs/data/inoreader.json"));
	}

	public static InoReaderServer start(int port, Path seedFile) throws IOException {
		try {
			return new InoReaderServer(new JSONObject(new String(Files.readAllBytes(seedFile), UTF_8)), port);
		} catch (JSONException e) {
			throw new IOException("bad seed " + seedFile, e);
		}
	}

	private InoReaderServer(JSONObject seed, int port) throws IOException, JSONException {
		JSONObject u = seed.getJSONObject("user");
		userId = u.getString("id");
		email = u.getString("email");
		password = u.getString("password");
		JSONArray feeds = seed.getJSONArray("feeds");
		for (int i = 0; i < feeds.length(); i++) {
			JSONObject f = feeds.getJSONObject(i);
			Sub s = addSub("feed/" + f.getString("url"), f.getString("title"), f.getString("htmlUrl"));
			JSONArray folders = f.optJSONArray("folders");
			for (int j = 0; folders != null && j < folders.length(); j++) s.labels.add(folders.getString(j));
		}
		long now = System.currentTimeMillis() / 1000;
		JSONArray list = seed.getJSONArray("items");
		for (int i = 0; i < list.length(); i++) {
			JSONObject j = list.getJSONObject(i);
			Item it = new Item();
			it.id = j.getLong("id");
			it.feed = subs.get("feed/" + j.getString("feed"));
			if (it.feed == null) throw new JSONException("item " + it.id + ": unknown feed");
			it.published = now - j.getLong("minutesAgo") * 60;
			it.title = j.getString("title");
			it.content = j.optString("content");
			it.author = j.optString("author");
			it.read = j.optBoolean("read");
			it.starred = j.optBoolean("starred");
			JSONObject enc = j.optJSONObject("enclosure");
			if (enc != null) {
				it.encUrl = enc.getString("href");
				it.encType = enc.getString("type");
			}
			items.put(it.id, it);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Value for the cloudfeedlr.hosts property. */
	public String hostMapping() {
		return "www.inoreader.com=127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
	}

	public String email() {
		return email;
	}

	public String password() {
		return password;
	}

	/** Subscription ids ("feed/URL") to titles, in list order. */
	public synchronized Map<String, String> subscriptions() {
		Map<String, String> m = new LinkedHashMap<>();
		for (Sub s : subs.values()) m.put(s.id, s.title);
		return m;
	}

	public synchronized List<String> folders(String subscriptionId) {
		Sub s = subs.get(subscriptionId);
		return s == null ? null : new ArrayList<>(s.labels);
	}

	/** Item ids in the long form the app stores ("tag:google.com,2005:reader/item/" + 16 hex digits). */
	public synchronized List<String> itemIds() {
		List<String> l = new ArrayList<>();
		for (Long id : items.keySet()) l.add(longId(id));
		return l;
	}

	/** itemId in long form or decimal. */
	public synchronized boolean isRead(String itemId) {
		return item(itemId).read;
	}

	public synchronized boolean isStarred(String itemId) {
		return item(itemId).starred;
	}

	private Sub addSub(String id, String title, String htmlUrl) {
		Sub s = new Sub();
		s.id = id;
		s.title = title;
		s.htmlUrl = htmlUrl;
		s.sortId = nextSortId++;
		subs.put(id, s);
		return s;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, List<String>> q = params(ex);
			String path = ex.getRequestURI().getRawPath();
			synchronized (this) {
				route(ex, path, q);
			}
		} catch (RuntimeException | JSONException e) {
			send(ex, 400, "text/plain", "Error=" + e.getMessage());
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String path, Map<String, List<String>> q) throws IOException, JSONException {
		if (path.equals("/accounts/ClientLogin")) {
			if (email.equalsIgnoreCase(first(q, "Email")) && password.equals(first(q, "Passwd"))) {
				String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
				tokens.add(token);
				send(ex, 200, "text/plain", "SID=" + token + "\nLSID=" + token + "\nAuth=" + token + "\n");
			} else {
				send(ex, 401, "text/plain", "Error=BadAuthentication\n");
			}
			return;
		}
		if (!path.startsWith(API)) {
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "GoogleLogin auth=", 0, 17) || !tokens.contains(auth.substring(17).trim())) {
			send(ex, 401, "text/plain", "Unauthorized");
			return;
		}
		String op = path.substring(API.length());
		if (op.equals("subscription/list")) {
			JSONArray arr = new JSONArray();
			for (Sub s : subs.values()) {
				JSONArray cats = new JSONArray();
				for (String l : s.labels) cats.put(new JSONObject().put("id", user("label/" + l)).put("label", l));
				arr.put(new JSONObject().put("id", s.id).put("title", s.title).put("categories", cats)
						.put("sortid", String.format("%08X", s.sortId)).put("url", s.id.substring(5))
						.put("htmlUrl", s.htmlUrl).put("iconUrl", ""));
			}
			json(ex, new JSONObject().put("subscriptions", arr));
		} else if (op.equals("stream/items/ids") || op.equals("stream/contents") || op.startsWith("stream/contents/")) {
			boolean ids = op.equals("stream/items/ids");
			String stream = op.startsWith("stream/contents/") ? URLDecoder.decode(op.substring(16), "UTF-8")
					: first(q, "s") != null ? first(q, "s") : STATE + "reading-list";
			List<Item> sel = select(stream, q);
			String c = first(q, "c");
			int from = c == null || c.isEmpty() ? 0 : Integer.parseInt(c);
			int n = Math.min(Math.max(first(q, "n") == null ? 20 : Integer.parseInt(first(q, "n")), 1), 1000);
			int to = Math.min(from + n, sel.size());
			JSONArray arr = new JSONArray();
			for (Item i : sel.subList(Math.min(from, to), to)) {
				arr.put(ids ? new JSONObject().put("id", String.valueOf(i.id)).put("directStreamIds", new JSONArray())
						.put("timestampUsec", String.valueOf(i.published * 1000000)) : item(i));
			}
			String shown = all(q, "it").isEmpty() ? stream : all(q, "it").get(0);
			JSONObject o = ids ? new JSONObject().put("items", new JSONArray()).put("itemRefs", arr)
					: new JSONObject().put("direction", "ltr").put("id", norm(shown).replace("user/-/", user("")))
					.put("title", title(shown)).put("updated", System.currentTimeMillis() / 1000).put("items", arr);
			if (to < sel.size()) o.put("continuation", String.valueOf(to));
			json(ex, o);
		} else if (op.equals("edit-tag")) {
			List<Item> list = new ArrayList<>();
			for (String i : all(q, "i")) list.add(item(i));
			if (list.isEmpty()) throw new IllegalArgumentException("Missing item");
			List<String> tags = new ArrayList<>(all(q, "a"));
			int added = tags.size();
			tags.addAll(all(q, "r"));
			for (String t : tags) {
				// Only the read and starred state tags are accepted. Any other tag, labels
				// included, fails the whole request with 400 before any item changes, whereas
				// InoReader's edit-tag also adds and removes user labels.
				if (!norm(t).equals(STATE + "read") && !norm(t).equals(STATE + "starred")) throw new IllegalArgumentException("Unsupported tag " + t);
			}
			for (Item i : list) {
				for (int k = 0; k < tags.size(); k++) {
					if (norm(tags.get(k)).equals(STATE + "read")) i.read = k < added;
					else i.starred = k < added;
				}
			}
			send(ex, 200, "text/plain", "OK");
		} else if (op.equals("mark-all-as-read")) {
			String s = first(q, "s");
			if (s == null) throw new IllegalArgumentException("Missing s");
			long ts = first(q, "ts") == null ? Long.MAX_VALUE : Long.parseLong(first(q, "ts"));
			if (ts != Long.MAX_VALUE && ts > 100000000000000L) ts /= 1000000; // microseconds
			for (Item i : items.values()) if (in(i, s) && i.published <= ts) i.read = true;
			send(ex, 200, "text/plain", "OK");
		} else if (op.equals("subscription/edit")) {
			String ac = first(q, "ac"), s = first(q, "s");
			if (s == null || s.isEmpty()) throw new IllegalArgumentException("Missing s");
			String id = s.startsWith("feed/") ? s : "feed/" + s;
			if ("subscribe".equals(ac)) {
				Sub sub = subs.containsKey(id) ? subs.get(id) : addSub(id, id.substring(5), id.substring(5));
				if (first(q, "t") != null && !first(q, "t").isEmpty()) sub.title = first(q, "t");
				for (String a : all(q, "a")) {
					String l = label(a);
					if (l != null && !sub.labels.contains(l)) sub.labels.add(l);
				}
			} else if ("unsubscribe".equals(ac)) {
				if (subs.remove(id) == null) throw new IllegalArgumentException("Unknown subscription " + id);
				items.values().removeIf(i -> i.feed.id.equals(id));
			} else {
				throw new IllegalArgumentException("Unsupported ac " + ac);
			}
			send(ex, 200, "text/plain", "OK");
		} else {
			send(ex, 404, "text/plain", "Not found");
		}
	}

	/** Items of stream newer than or at ot (seconds), within every it and outside every xt; r=o oldest first. */
	private List<Item> select(String stream, Map<String, List<String>> q) {
		long ot = first(q, "ot") == null ? 0 : Long.parseLong(first(q, "ot"));
		List<Item> out = new ArrayList<>();
		for (Item i : items.values()) {
			boolean ok = in(i, stream) && i.published >= ot;
			for (String t : all(q, "it")) ok &= in(i, t);
			for (String t : all(q, "xt")) ok &= !in(i, t);
			if (ok) out.add(i);
		}
		Comparator<Item> c = Comparator.comparingLong((Item i) -> i.published).thenComparingLong(i -> i.id);
		out.sort("o".equals(first(q, "r")) ? c : c.reversed());
		return out;
	}

	private boolean in(Item i, String stream) {
		String s = norm(stream);
		if (s.equals(STATE + "reading-list")) return true;
		if (s.equals(STATE + "read")) return i.read;
		if (s.equals(STATE + "starred")) return i.starred;
		String l = label(s);
		return l != null ? i.feed.labels.contains(l) : s.equals(i.feed.id);
	}

	/** Label of "user/-/label/X" (or user/ID/...), or of a bare name without slashes; else null. */
	private String label(String tag) {
		String s = norm(tag);
		return s.startsWith(LABEL) ? s.substring(LABEL.length()) : s.isEmpty() || s.contains("/") ? null : s;
	}

	private String title(String stream) {
		Sub sub = subs.get(norm(stream));
		if (sub != null) return sub.title;
		String l = label(stream);
		if (l != null) return l;
		return norm(stream).equals(STATE + "reading-list") ? "Reading List" : stream.substring(stream.lastIndexOf('/') + 1);
	}

	private JSONObject item(Item i) throws JSONException {
		JSONArray cats = new JSONArray().put(user("state/com.google/reading-list"));
		if (i.read) cats.put(user("state/com.google/read"));
		if (i.starred) cats.put(user("state/com.google/starred"));
		for (String l : i.feed.labels) cats.put(user("label/" + l));
		String link = i.feed.htmlUrl + "posts/" + i.id;
		JSONObject o = new JSONObject().put("id", longId(i.id)).put("crawlTimeMsec", String.valueOf(i.published * 1000))
				.put("timestampUsec", String.valueOf(i.published * 1000000)).put("categories", cats)
				.put("title", i.title).put("published", i.published).put("updated", i.published)
				.put("canonical", new JSONArray().put(new JSONObject().put("href", link)))
				.put("alternate", new JSONArray().put(new JSONObject().put("href", link).put("type", "text/html")))
				.put("summary", new JSONObject().put("direction", "ltr").put("content", i.content)).put("author", i.author)
				.put("origin", new JSONObject().put("streamId", i.feed.id).put("title", i.feed.title).put("htmlUrl", i.feed.htmlUrl));
		if (i.encUrl != null) o.put("enclosure", new JSONArray().put(new JSONObject().put("href", i.encUrl).put("type", i.encType)));
		return o;
	}

	private Item item(String ref) {
		long id = ref.startsWith(ITEM_PREFIX) ? Long.parseUnsignedLong(ref.substring(ITEM_PREFIX.length()), 16) : Long.parseLong(ref);
		Item i = items.get(id);
		if (i == null) throw new IllegalArgumentException("Unknown item " + ref);
		return i;
	}

	static String longId(long id) {
		return String.format("%s%016x", ITEM_PREFIX, id);
	}

	private String user(String rest) {
		return "user/" + userId + "/" + rest;
	}

	private static String norm(String s) {
		return s == null ? "" : s.replaceFirst("^user/\\d+/", "user/-/");
	}

	private static String first(Map<String, List<String>> q, String key) {
		List<String> l = q.get(key);
		return l == null ? null : l.get(0);
	}

	private static List<String> all(Map<String, List<String>> q, String key) {
		return q.containsKey(key) ? q.get(key) : Collections.<String>emptyList();
	}

	/** Query parameters plus form-encoded body parameters, each key with all its values. */
	private static Map<String, List<String>> params(HttpExchange ex) throws IOException {
		Map<String, List<String>> m = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
		for (String src : new String[]{ex.getRequestURI().getRawQuery(), body}) {
			if (src == null) continue;
			for (String kv : src.split("&")) {
				if (kv.isEmpty()) continue;
				int e = kv.indexOf('=');
				String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8");
				m.computeIfAbsent(k, x -> new ArrayList<>()).add(e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
			}
		}
		return m;
	}

	private static void json(HttpExchange ex, JSONObject o) throws IOException {
		send(ex, 200, "application/json", o.toString());
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
	}
}
