/*
 * Stand-in for the app's backend server (centraldb), written for the tests and runs here from the
 * app's own calls (see BACKEND.md). It is not the real server: it holds its data in memory, seeded
 * from stubs/seed.json, and answers every host name of stubs/hosts alike.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend implements HttpHandler {

	static final String API = "/centraldb/api/";
	static final String SALT = "CHECKSUM_SALT_PLACEHOLDER";
	static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static class User {
		String username, password, firstname, lastname, name;
		boolean worker;
		int id, salesPoints, coins;
		Map<Integer, String> solved = new HashMap<Integer, String>(); // training id -> date
		List<String> imeis = new ArrayList<String>();
	}

	static class Training {
		int id, category, coins;
		String name, content, created;
		long modified;
	}

	// a training file (background picture) or a symbol picture
	static class Picture {
		int id;
		String name, type;
		byte[] bytes;
		long modified;
	}

	private static Backend running;

	HttpServer server;
	String seedPath;
	Map<String, User> users;
	Map<Integer, String> categories;
	Map<Integer, Training> trainings;
	Map<Integer, Picture> files;
	Map<Integer, Picture> symbols;
	Map<String, String> pages;
	Map<String, User> tokens;
	long deleted; // when a training was last deleted
	/** Tests: a body answered to a GET of this path instead of the data's (an empty or broken list); cleared at start. */
	public static final Map<String, String> answers = new HashMap<String, String>();

	/** Starts the server on port 80 once per JVM, and (re)loads the seed on every call. */
	public static synchronized Backend start() throws Exception {
		if (running == null) {
			running = new Backend("stubs/seed.json");
			running.listen(80);
		} else {
			running.load();
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running = null;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		Backend b = new Backend(args.length > 1 ? args[1] : "stubs/seed.json");
		b.listen(port);
		System.out.println("Backend stand-in on port " + port + ", users:");
		for (User u : b.users.values())
			System.out.println("  " + u.username + " / " + u.password + "  ("
					+ (u.worker ? "workers/" : "people/") + u.id + ")");
	}

	Backend(String seedPath) throws Exception {
		this.seedPath = seedPath;
		load();
	}

	void listen(int port) throws IOException {
		// listens where the hosts file points the app's host names (127.0.0.1 in stubs/hosts)
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.trainportal.example"), port), 0);
		server.createContext("/", this);
		server.start();
	}

	synchronized void load() throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		users = new LinkedHashMap<String, User>();
		JSONArray arr = seed.getJSONArray("users");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			User u = new User();
			u.username = o.getString("username");
			u.password = o.getString("password");
			u.worker = o.getInt("usertype") == 1;
			u.id = o.getInt("id");
			u.name = o.optString("name");
			u.firstname = o.optString("firstname");
			u.lastname = o.optString("lastname");
			u.salesPoints = o.getInt("sales_points");
			u.coins = o.optInt("htcpp_coins");
			JSONObject solved = o.optJSONObject("solved");
			if (solved != null)
				for (String key : solved.keySet())
					u.solved.put(Integer.parseInt(key), solved.getString(key));
			users.put(u.username, u);
		}
		categories = new LinkedHashMap<Integer, String>();
		arr = seed.getJSONArray("categories");
		for (int i = 0; i < arr.length(); i++)
			categories.put(arr.getJSONObject(i).getInt("id"), arr.getJSONObject(i).getString("name"));
		symbols = pictures(seed.getJSONArray("symbols"));
		files = pictures(seed.getJSONArray("files"));
		trainings = new LinkedHashMap<Integer, Training>();
		arr = seed.getJSONArray("trainings");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			Training t = new Training();
			t.id = o.getInt("id");
			t.name = o.getString("name");
			t.category = o.getInt("training_category_id");
			t.coins = o.getInt("coins_for_success");
			t.created = o.getString("created");
			t.modified = DATE.parse(t.created).getTime();
			// the content is kept as the string Training.saveAsJson writes
			t.content = o.getJSONArray("content").toString();
			trainings.put(t.id, t);
		}
		pages = new HashMap<String, String>();
		JSONObject p = seed.getJSONObject("pages");
		for (String key : p.keySet())
			pages.put(key, p.getString(key));
		tokens = new HashMap<String, User>();
		deleted = 0;
		answers.clear();
	}

	// pictures made by code: a plain picture of the seed's colour and size
	Map<Integer, Picture> pictures(JSONArray arr) throws Exception {
		Map<Integer, Picture> map = new LinkedHashMap<Integer, Picture>();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			Picture pic = new Picture();
			pic.id = o.getInt("id");
			pic.name = o.getString("name");
			pic.type = pic.name.endsWith(".jpg") ? "jpeg" : "png";
			pic.bytes = image(Integer.parseInt(o.getString("color").substring(1), 16),
					o.getInt("width"), o.getInt("height"), pic.type);
			pic.modified = o.has("created") ? DATE.parse(o.getString("created")).getTime() : 0;
			map.put(pic.id, pic);
		}
		return map;
	}

	static byte[] image(int rgb, int width, int height, String type) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, type.equals("jpeg") ? "jpg" : "png", out);
		return out.toByteArray();
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			route(ex);
		} catch (Exception e) {
			// a body that is no valid JSON, a number that is none, ...
			send(ex, 400, "text/plain", String.valueOf(e.getMessage()));
		}
		ex.close();
	}

	void route(HttpExchange ex) throws Exception {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		byte[] raw = ex.getRequestBody().readAllBytes();
		String body = new String(raw, StandardCharsets.UTF_8);
		Matcher m;

		// what the client fetches without an Authorization header
		if ((m = match("/vi/([^/]+)/0\\.jpg", path)) != null) {
			send(ex, 200, "image/jpeg", image(m.group(1).hashCode() & 0xFFFFFF, 480, 360, "jpeg"));
			return;
		}
		if ((m = match(API + "training_files/(\\d+)/file", path)) != null) {
			Picture f = files.get(Integer.parseInt(m.group(1)));
			if (f == null)
				send(ex, 404, "text/plain", "no such file");
			else
				send(ex, 200, "image/" + f.type, f.bytes);
			return;
		}
		if ((m = match(API + "training_symbols/(\\d+)/image\\.png", path)) != null) {
			Picture s = symbols.get(Integer.parseInt(m.group(1)));
			if (s == null)
				send(ex, 404, "text/plain", "no such symbol");
			else // not image/*: URL.getContent() would hand back an AWT image instead of a stream
				send(ex, 200, "application/octet-stream", s.bytes);
			return;
		}
		if (path.equals("/de/app_timeline.html")) {
			String query = ex.getRequestURI().getQuery();
			User u = query == null ? null : tokens.remove(query.replaceFirst("^htcautologin=", ""));
			if (u == null)
				send(ex, 401, "text/plain", "unknown token");
			else
				send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Partnerportal</h1><p>"
						+ (u.worker ? u.name : u.firstname + " " + u.lastname) + "</p></body></html>");
			return;
		}
		if (pages.containsKey(path)) {
			send(ex, 200, "text/html; charset=utf-8", pages.get(path));
			return;
		}

		User user = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
		if (user == null) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"centraldb\"");
			send(ex, 401, "text/plain", "unauthorized");
			return;
		}
		if (method.equals("GET") && answers.containsKey(path)) {
			json(ex, 200, answers.get(path));
			return;
		}
		if (path.equals("/centraldb_incentive/cdb_incentives/getSalesPoints")) {
			json(ex, 200, new JSONObject().put("sales_points", user.salesPoints).toString());
			return;
		}
		if (!path.startsWith(API)) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		List<String> seg = new ArrayList<String>();
		for (String s : path.substring(API.length()).split("/"))
			if (s.length() > 0)
				seg.add(s);
		String what = seg.isEmpty() ? "" : seg.get(0);
		int n = seg.size();
		String base = "http://" + host + API;

		if (what.equals("authenticate") && n == 1) {
			json(ex, 200, str(base + (user.worker ? "workers/" : "people/") + user.id));
		} else if ((what.equals("people") || what.equals("workers")) && n >= 2) {
			User u = null;
			for (User x : users.values())
				if (x.worker == what.equals("workers") && String.valueOf(x.id).equals(seg.get(1)))
					u = x;
			if (u == null) {
				send(ex, 404, "text/plain", "no such user");
			} else if (n == 2) {
				JSONObject o = new JSONObject();
				if (u.worker) {
					o.put("name", u.name);
					o.put("sales_points", u.salesPoints);
				} else {
					o.put("firstname", u.firstname);
					o.put("lastname", u.lastname);
					o.put("sales_points", String.valueOf(u.salesPoints));
					o.put("htcpp_coins", String.valueOf(u.coins));
				}
				json(ex, 200, o.toString());
			} else if (n == 3 && seg.get(2).equals("autologin") && u == user) {
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, u);
				json(ex, 200, str(token));
			} else {
				send(ex, 403, "text/plain", "forbidden");
			}
		} else if (what.equals("training_categories") && n == 1) {
			JSONArray arr = new JSONArray();
			for (Map.Entry<Integer, String> c : categories.entrySet())
				arr.put(new JSONObject().put("id", c.getKey()).put("name", c.getValue()));
			json(ex, 200, arr.toString());
		} else if (what.equals("trainings")) {
			trainings(ex, method, seg, body, user, base);
		} else if (what.equals("bundle") && method.equals("POST")) {
			JSONArray in = new JSONArray(body), out = new JSONArray();
			for (int i = 0; i < in.length(); i++) {
				Matcher b = match("/trainings/(\\d+)/success", in.getString(i));
				String date = b == null ? null : user.solved.get(Integer.parseInt(b.group(1)));
				out.put(date == null ? "" : date);
			}
			json(ex, 200, out.toString());
		} else if (what.equals("trainings_updated") && method.equals("POST")) {
			long since = DATE.parse(new JSONObject(body).getString("last_update")).getTime() / 1000;
			boolean changed = deleted / 1000 > since;
			for (Training t : trainings.values())
				changed = changed || t.modified / 1000 > since;
			for (Picture f : files.values())
				changed = changed || f.modified / 1000 > since;
			json(ex, 200, changed ? "[1]" : "[0]");
		} else if (what.equals("training_symbols")) {
			if (n == 1) {
				JSONArray arr = new JSONArray();
				for (Picture s : symbols.values())
					arr.put(new JSONObject().put("id", s.id).put("name", s.name)
							.put("training_file", base + "training_symbols/" + s.id)
							.put("training_file_url", base + "training_symbols/" + s.id + "/image.png"));
				json(ex, 200, arr.toString());
			} else if (n == 2 && symbols.containsKey(Integer.parseInt(seg.get(1)))) {
				json(ex, 200, new JSONObject().put("url", base + "training_symbols/" + seg.get(1) + "/image.png").toString());
			} else {
				send(ex, 404, "text/plain", "no such symbol");
			}
		} else if (what.equals("training_files")) {
			trainingFiles(ex, method, seg, raw, base);
		} else if (what.equals("imeis")) {
			if (method.equals("POST") && n == 1) {
				String imei = new JSONObject(body).getString("imei");
				if (luhn(imei)) {
					if (!user.imeis.contains(imei))
						user.imeis.add(imei);
					json(ex, 200, new JSONObject().put("imei", imei).put("status", 100).toString());
				} else {
					json(ex, 400, new JSONObject().put("imei", imei).put("status", 400).toString());
				}
			} else if (method.equals("GET") && n == 2 && user.imeis.contains(seg.get(1))) {
				// stored IMEIs wait for a check nobody here makes
				json(ex, 200, new JSONObject().put("status", 100).toString());
			} else {
				send(ex, 404, "text/plain", "no such imei");
			}
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	void trainings(HttpExchange ex, String method, List<String> seg, String body, User user, String base) throws Exception {
		int n = seg.size();
		if (n == 1 && method.equals("GET")) {
			JSONArray arr = new JSONArray();
			for (Training t : trainings.values())
				arr.put(training(t));
			json(ex, 200, arr.toString());
			return;
		}
		if (n == 1 && method.equals("POST")) {
			JSONObject o = new JSONObject(body);
			Training t = new Training();
			t.id = 1;
			for (Integer id : trainings.keySet())
				t.id = Math.max(t.id, id + 1);
			t.name = o.getString("name");
			t.content = o.getString("content");
			t.category = o.getInt("training_category_id");
			t.coins = 0;
			t.modified = System.currentTimeMillis();
			t.created = DATE.format(new Date(t.modified));
			trainings.put(t.id, t);
			json(ex, 200, str(base + "trainings/" + t.id));
			return;
		}
		int id = Integer.parseInt(seg.get(1));
		Training t = trainings.get(id);
		if (t == null) {
			send(ex, 404, "text/plain", "no such training");
		} else if (n == 2 && method.equals("GET")) {
			json(ex, 200, training(t).toString());
		} else if (n == 2 && method.equals("PUT")) {
			JSONObject o = new JSONObject(body);
			t.name = o.getString("name");
			t.content = o.getString("content");
			t.category = o.getInt("training_category_id");
			t.modified = System.currentTimeMillis();
			json(ex, 200, str(base + "trainings/" + t.id));
		} else if (n == 2 && method.equals("DELETE")) {
			trainings.remove(id);
			deleted = System.currentTimeMillis();
			send(ex, 200, "text/plain", "");
		} else if (n == 3 && seg.get(2).equals("success") && method.equals("GET")) {
			String date = user.solved.get(id);
			json(ex, 200, date == null ? "[]" : str(date));
		} else if (n == 3 && seg.get(2).equals("success") && method.equals("PUT")) {
			String sum = new JSONObject(body).getString("checksum");
			if (!sum.equals(checksum(seg.get(1), user.id))) {
				json(ex, 400, new JSONObject().put("error", "checksum").toString());
				return;
			}
			if (!user.solved.containsKey(id)) {
				user.solved.put(id, DATE.format(new Date()));
				user.coins += t.coins;
			}
			json(ex, 200, str(user.solved.get(id)));
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	void trainingFiles(HttpExchange ex, String method, List<String> seg, byte[] raw, String base) throws Exception {
		int n = seg.size();
		if (n == 1 && method.equals("GET")) {
			// ?last-update=yyyy-MM-dd HH:mm:ss: only what changed after it; empty or none: all
			String query = ex.getRequestURI().getQuery();
			String since = query == null ? "" : query.replaceFirst("^last-update=", "");
			long after = since.length() == 0 ? -1 : DATE.parse(since).getTime() / 1000;
			JSONArray arr = new JSONArray();
			for (Picture f : files.values())
				if (f.modified / 1000 > after)
					arr.put(file(f, base));
			json(ex, 200, arr.toString());
		} else if (n == 1 && method.equals("POST")) {
			Picture f = new Picture();
			f.id = 1;
			for (Integer id : files.keySet())
				f.id = Math.max(f.id, id + 1);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			f.type = type != null && type.contains("jpeg") ? "jpeg" : "png";
			f.name = "";
			f.bytes = raw;
			f.modified = System.currentTimeMillis();
			files.put(f.id, f);
			json(ex, 200, str(base + "training_files/" + f.id));
		} else if (n == 2 && files.containsKey(Integer.parseInt(seg.get(1)))) {
			Picture f = files.get(Integer.parseInt(seg.get(1)));
			if (method.equals("PUT")) {
				f.name = new JSONObject(new String(raw, StandardCharsets.UTF_8)).getString("name");
				f.modified = System.currentTimeMillis();
			}
			json(ex, 200, file(f, base).toString());
		} else {
			send(ex, 404, "text/plain", "no such file");
		}
	}

	JSONObject training(Training t) throws Exception {
		return new JSONObject().put("id", t.id).put("name", t.name).put("training_category_id", t.category)
				.put("coins_for_success", t.coins).put("content", t.content).put("created", t.created);
	}

	JSONObject file(Picture f, String base) throws Exception {
		return new JSONObject().put("id", f.id).put("name", f.name).put("url", base + "training_files/" + f.id + "/file");
	}

	User authenticate(String header) {
		if (header == null || !header.startsWith("Basic "))
			return null;
		String pair;
		try {
			pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = pair.indexOf(':');
		User u = colon < 0 ? null : users.get(pair.substring(0, colon));
		return u != null && u.password.equals(pair.substring(colon + 1)) ? u : null;
	}

	// the last 7 hex digits of md5(id + salt + userid), zero-padded to 32, as HTTPRequest.PostResult
	static String checksum(String trainingId, int userid) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		String hex = new BigInteger(1, md5.digest((trainingId + SALT + userid).getBytes(StandardCharsets.UTF_8))).toString(16);
		while (hex.length() < 32)
			hex = "0" + hex;
		return hex.substring(hex.length() - 7);
	}

	// 15 digits whose last one is the Luhn check digit
	static boolean luhn(String imei) {
		if (!imei.matches("\\d{15}"))
			return false;
		int sum = 0;
		for (int i = 0; i < 15; i++) {
			int d = imei.charAt(14 - i) - '0';
			if (i % 2 == 1) {
				d *= 2;
				if (d > 9)
					d -= 9;
			}
			sum += d;
		}
		return sum % 10 == 0;
	}

	static Matcher match(String regex, String s) {
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.matches() ? m : null;
	}

	// a JSON string written by hand: org.json would write "/" as "\/", and callers cut the raw text
	static String str(String s) {
		return "\"" + s + "\"";
	}

	static void json(HttpExchange ex, int code, String text) throws IOException {
		send(ex, code, "application/json; charset=utf-8", text);
	}

	static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}
}
