// A stand-in for the app's real backend (app-server.example, api.example and server.example are all
// one server), which can't be had here. It does that backend's work in memory and answers only from
// what the app's own requests built: users (pwd as sent, already hashed, and whether activated), the
// last verification code sent to each username, each user's projects with their sensor readings
// (dry until watered), uploaded photos, and the one published release (version info and apk bytes).
// Listens on 127.0.0.1:80; stubs/hosts maps the three names there.
// Run from the project's root: java stubs/backend/BackendServer.java [versionNo [verFlag]]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
	private static final String[] KEYS = { "id", "name", "addr", "brife", "plant_name", "url", "flag", "mark",
			"humidity", "condition_A", "condition_B", "condition_C", "condition_D" };
	private static final String[] SENSORS = { "condition_A", "condition_B", "condition_C", "condition_D" };
	private static final String JSON = "application/json; charset=utf-8";
	private static final Reply NOT_FOUND = new Reply(404, null, null);
	private static BackendServer running;

	private final HttpServer server;
	private final ExecutorService executor;
	private final Random random = new Random();
	private final Map<String, String> pwds = new HashMap<>();
	private final Set<String> active = new HashSet<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, Map<String, String>> projects = new LinkedHashMap<>();
	private final Map<String, String> owners = new HashMap<>(); // project id -> username
	private final Map<String, byte[]> photos = new HashMap<>();
	private int nextId = 1;
	private String versionNo, verFlag, fileName;
	private byte[] file;

	/** Starts the server on 127.0.0.1:80, or returns the one already running in this class loader. */
	public static synchronized BackendServer start() throws IOException {
		if (running == null)
			running = new BackendServer();
		return running;
	}

	private BackendServer() throws IOException {
		setRelease(manifestVersion(), "0", pattern(200 * 1024));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException { exchange(ex); }
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		synchronized (BackendServer.class) {
			if (running == this)
				running = null;
		}
		server.stop(0);
		executor.shutdownNow();
	}

	public synchronized void setRelease(String versionNo, String verFlag, byte[] file) {
		this.versionNo = versionNo;
		this.verFlag = verFlag;
		this.fileName = "elritix-" + versionNo.replaceAll("[^A-Za-z0-9._-]", "_") + ".apk";
		this.file = file.clone();
	}

	public synchronized void addUser(String username, String pwd) { pwds.put(username, pwd); }
	public synchronized String pwd(String username) { return pwds.get(username); }
	public synchronized String code(String username) { return codes.get(username); }
	public synchronized boolean isActive(String username) { return active.contains(username); }

	public synchronized String addProject(String username, String name, String photo) {
		Map<String, String> q = new HashMap<>();
		q.put("projectName", name);
		q.put("photo", photo);
		q.put("dealStatus", "0"); // the app sends "0" unless auto-watering is ticked
		return add(username, q);
	}

	public synchronized List<Map<String, String>> projects(String username) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map.Entry<String, Map<String, String>> e : projects.entrySet()) {
			if (owners.get(e.getKey()).equals(username))
				list.add(new LinkedHashMap<>(e.getValue()));
		}
		return list;
	}

	public synchronized byte[] photo(String name) {
		byte[] b = photos.get(name);
		return b == null ? null : b.clone();
	}

	public synchronized void reset() {
		pwds.clear(); active.clear(); codes.clear();
		projects.clear(); owners.clear(); photos.clear(); // ids keep counting
	}

	private static final class Reply { // a null body sends none
		final int status; final String type; final byte[] body;
		Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
	}

	private void exchange(HttpExchange ex) throws IOException {
		Reply r;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			r = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), q,
					ex.getRequestHeaders().getFirst("Content-Type"), body);
		} catch (IllegalArgumentException e) { // a malformed %-escape in the query
			r = new Reply(400, null, null);
		}
		if (r.body == null) {
			ex.sendResponseHeaders(r.status, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", r.type);
			ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length); // 0 would mean chunked
			OutputStream out = ex.getResponseBody();
			out.write(r.body);
			out.close();
		}
		ex.close();
	}

	private synchronized Reply answer(String method, String path, Map<String, String> q, String type, byte[] body) {
		if (!path.startsWith("/elriTix/"))
			return NOT_FOUND;
		String op = path.substring("/elriTix/".length());
		if (method.equals("POST") && op.equals("send.do"))
			return upload(type, body);
		if (!method.equals("GET"))
			return NOT_FOUND;
		if (op.startsWith("download/")) {
			boolean ours = op.substring("download/".length()).equals(fileName);
			return new Reply(ours ? 200 : 404, "application/vnd.android.package-archive", ours ? file : null);
		}
		if (op.startsWith("photo/")) {
			String name = op.substring("photo/".length());
			return new Reply(photos.containsKey(name) ? 200 : 404,
					name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg", photos.get(name));
		}
		String user = arg(q, "username");
		switch (op) {
		case "getVerinfo.do":
			return json("{\"status\":\"1\",\"data\":[{\"versionNo\":" + quote(versionNo) + ",\"verFlag\":" + quote(verFlag)
					+ ",\"versionInfo\":" + quote("\u7248\u672c " + versionNo) + ",\"download\":"
					+ quote("http://app-server.example/elriTix/download/" + fileName) + "}]}");
		case "login.do":
			return status(pwds.containsKey(user) && pwds.get(user).equals(arg(q, "pwd")));
		case "getcheckcode.do":
			return json("{\"status\":\"1\",\"data\":{\"verficationCode\":" + quote(newCode(user)) + "}}");
		case "regist.do":
			if (user.isEmpty() || pwds.containsKey(user))
				return status(false);
			pwds.put(user, arg(q, "pwd"));
			return status(true);
		case "27":
			return pwds.containsKey(user) ? result(newCode(user)) : json("{\"result\":\"0\"}");
		case "3":
			if (!arg(q, "checkCode").equals(codes.get(user)))
				return json("{\"result\":\"0\"}");
			if (arg(q, "flag").equals("0") && pwds.containsKey(user))
				active.add(user);
			return result("1");
		case "getpwd.do":
			return newPwd(q, pwds.containsKey(user) && arg(q, "verficationcode").equals(codes.get(user)));
		case "modifypwd.do":
			return newPwd(q, pwds.containsKey(user) && pwds.get(user).equals(arg(q, "oldpwd")));
		case "search.do":
			return search(user, arg(q, "page"));
		case "add.do":
			add(user, q);
			return status(true);
		case "modifyproject.do":
			Map<String, String> p = projects.get(arg(q, "id"));
			if (p != null)
				fill(p, q);
			return status(p != null);
		case "del.do":
			owners.remove(arg(q, "id"));
			return status(projects.remove(arg(q, "id")) != null);
		case "watering.do":
			Map<String, String> w = projects.get(arg(q, "Id"));
			if (w != null) {
				for (String s : SENSORS)
					w.put(s, "0"); // watered: every sensor reads wet
				w.put("humidity", humidity(w));
			}
			return status(w != null);
		default:
			return NOT_FOUND;
		}
	}

	private Reply newPwd(Map<String, String> q, boolean allowed) {
		boolean ok = allowed && arg(q, "newpwd").equals(arg(q, "confirmpwd"));
		if (ok)
			pwds.put(arg(q, "username"), arg(q, "newpwd"));
		return status(ok);
	}

	private Reply search(String user, String pageArg) {
		if (!pwds.containsKey(user))
			return status(false);
		long page = 1;
		try {
			page = Math.max(1, Long.parseLong(pageArg));
		} catch (NumberFormatException e) { // no page: the first
		}
		List<Map<String, String>> mine = projects(user);
		StringBuilder sb = new StringBuilder("{\"status\":\"1\",\"data\":[");
		for (long i = (page - 1) * 10; i < page * 10 && i < mine.size(); i++) {
			sb.append(i > (page - 1) * 10 ? ",{" : "{");
			for (int k = 0; k < KEYS.length; k++)
				sb.append(k == 0 ? "" : ",").append(quote(KEYS[k])).append(':').append(quote(mine.get((int) i).get(KEYS[k])));
			sb.append('}');
		}
		return json(sb.append("]}").toString());
	}

	private String add(String user, Map<String, String> q) {
		String id = String.valueOf(nextId++);
		Map<String, String> p = new LinkedHashMap<>();
		for (String k : KEYS)
			p.put(k, "");
		p.put("id", id);
		for (String s : SENSORS)
			p.put(s, "1"); // the sensor stand-in: a new project reads dry
		p.put("humidity", humidity(p));
		fill(p, q);
		projects.put(id, p);
		owners.put(id, user);
		return id;
	}

	private static void fill(Map<String, String> p, Map<String, String> q) {
		p.put("name", arg(q, "projectName"));
		p.put("addr", arg(q, "address"));
		p.put("brife", arg(q, "brief"));
		p.put("plant_name", arg(q, "plantName"));
		p.put("flag", arg(q, "dealStatus"));
		p.put("mark", arg(q, "mark"));
		String photo = arg(q, "photo").replaceFirst("^/+", "");
		if (!photo.isEmpty()) // no picture picked: the project keeps its photo
			p.put("url", "http://server.example/elriTix/photo/" + photo);
	}

	/** The share of wet sensors ("0") as a percent. */
	private static String humidity(Map<String, String> p) {
		int wet = 0;
		for (String s : SENSORS)
			if (p.get(s).equals("0"))
				wet++;
		return (wet * 100 / SENSORS.length) + "%";
	}

	private String newCode(String user) {
		String code = String.valueOf(100000 + random.nextInt(900000));
		codes.put(user, code);
		return code;
	}

	/** Stores the first file part of a multipart/form-data body under its file name. */
	private Reply upload(String type, byte[] body) {
		Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (b.find()) {
			String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
			String delim = "--" + b.group(1);
			int at = text.indexOf(delim);
			while (at >= 0) {
				int start = text.indexOf("\r\n\r\n", at);
				int end = start < 0 ? -1 : text.indexOf("\r\n" + delim, start + 4);
				if (end < 0)
					break;
				byte[] head = text.substring(at, start).getBytes(StandardCharsets.ISO_8859_1);
				Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(head, StandardCharsets.UTF_8));
				String name = f.find() ? f.group(1).replaceFirst(".*[/\\\\]", "") : "";
				if (!name.isEmpty()) {
					photos.put(name, Arrays.copyOfRange(body, start + 4, end));
					return new Reply(200, "text/plain; charset=utf-8", "1".getBytes(StandardCharsets.UTF_8));
				}
				at = end + 2;
			}
		}
		return new Reply(400, null, null);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				if (!q.containsKey(k)) // the first of repeated keys
					q.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	/** A query parameter, "" when absent. */
	private static String arg(Map<String, String> q, String key) { String v = q.get(key); return v == null ? "" : v; }
	private static Reply json(String s) { return new Reply(200, JSON, s.getBytes(StandardCharsets.UTF_8)); }
	private static Reply status(boolean ok) { return json(ok ? "{\"status\":\"1\"}" : "{\"status\":\"0\"}"); }
	private static Reply result(String dataRes) { return json("{\"result\":\"1\",\"data\":[{\"code\":\"1\",\"dataRes\":" + quote(dataRes) + "}]}"); }

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static String manifestVersion() {
		try {
			String xml = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("android:versionName\\s*=\\s*\"([^\"]*)\"").matcher(xml);
			if (m.find())
				return m.group(1);
		} catch (IOException e) { // no manifest here: the fallback
		}
		return "1.0";
	}

	private static byte[] pattern(int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = (byte) (i * 31 + i / 1024);
		return b;
	}

	public static void main(String[] args) throws Exception {
		BackendServer s = start();
		if (args.length > 0)
			s.setRelease(args[0], args.length > 1 ? args[1] : "0", pattern(200 * 1024));
		synchronized (s) {
			System.out.println("BackendServer listening on http://127.0.0.1:80 (app-server.example, api.example, server.example),"
					+ " publishing release " + s.versionNo + " (verFlag " + s.verFlag + ") at /elriTix/download/" + s.fileName);
		}
	}
}
