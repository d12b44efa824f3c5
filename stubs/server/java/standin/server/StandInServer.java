/*
 * Stand-in for the driving-school backend, which can't be had here: a small working server on the
 * JDK's own HTTP server, speaking the protocol that the app's call sites read. Its state loads from
 * one data file (stubs/server/data.json) and lives in memory; every answer is computed from that
 * state and the request. Each Api class beside it registers the endpoints of one part of the app.
 *
 * Run: java standin.server.StandInServer <port> <data file>   (listens on loopback only)
 */
package standin.server;

import com.quanotia.utils.StringUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StandInServer {
	/** The constant that the app decrypts the session key with (ProvinceActivity), used as it stands. */
	static final String AUTH_KEY = "DES_KEY_PLACEHOLDER";
	static final int OK = 1000, FAILED = 1001, RELOGIN = 1002;

	/** What an endpoint does with one call; it returns the payload that goes, encrypted, into internal. */
	public interface Endpoint {
		Object handle(Call call) throws Exception;
	}

	/** An answer other than success: the result code and the errorMessage that goes with it. */
	public static class Refusal extends Exception {
		final int result;

		public Refusal(int result, String message) {
			super(message);
			this.result = result;
		}

		public Refusal(String message) {
			this(FAILED, message);
		}
	}

	/** A payload that goes into internal as plain JSON, where the app reads it so (startTestPaper). */
	public static class Plain {
		final Object json;

		public Plain(Object json) {
			this.json = json;
		}
	}

	/** A client's session, known by its cookie: its own key and, once logged in, the learner. */
	public static class Session {
		final String id;
		final String key;
		public JSONObject user;

		Session(String id, String key) {
			this.id = id;
			this.key = key;
		}
	}

	/** One request: its session and its decrypted internal JSON. */
	public static class Call {
		public final Session session;
		public final JSONObject in;
		final HttpExchange exchange;

		Call(HttpExchange exchange, Session session, JSONObject in) {
			this.exchange = exchange;
			this.session = session;
			this.in = in;
		}

		/** The logged-in learner; 1002 when there is none. */
		public JSONObject user() throws Refusal {
			if (session == null || session.user == null) throw new Refusal(RELOGIN, "请重新登录");
			return session.user;
		}
	}

	public final JSONObject data;
	private final HttpServer http;
	private final Map<String, Endpoint> endpoints = new HashMap<>();
	final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final File filesDir;

	public StandInServer(int port, File dataFile) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		filesDir = new File(dataFile.getParentFile(), "files");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.createContext("/", this::serve);
		LoginApi.register(this);
		RevertApi.register(this);
		HomeApi.register(this);
		PracticeApi.register(this);
		QuestionApi.register(this);
		PersonalApi.register(this);
		PlayerApi.register(this);
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		System.out.println("stand-in server on " + server.url());
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Registers an endpoint under /app/<name>.do, or /apps/<name>.do when the name starts with "apps/". */
	public void on(String name, Endpoint endpoint) {
		endpoints.put(name.startsWith("apps/") ? "/" + name + ".do" : "/app/" + name + ".do", endpoint);
	}

	/** Publishes bytes under a path of serverIP (images, videos, the question bank, the apk). */
	public void publish(String path, byte[] content) {
		files.put(path, content);
	}

	/** A new session with its own key; the reply hands the key out encrypted with AUTH_KEY. */
	Session newSession(HttpExchange exchange) {
		String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < 8; i++) key.append((char) ('a' + random.nextInt(26)));
		Session session = new Session(id, key.toString());
		sessions.put(id, session);
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
		return session;
	}

	private Session session(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies == null) return null;
		for (String cookie : cookies.split(";")) {
			String[] kv = cookie.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals("JSESSIONID")) return sessions.get(kv[1]);
		}
		return null;
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/jpv2/")) path = path.substring(5);
			Endpoint endpoint = endpoints.get(path);
			if (endpoint != null) {
				answer(exchange, endpoint);
				return;
			}
			byte[] file = files.get(path);
			File onDisk = new File(filesDir.getParentFile(), path);
			if (file == null && onDisk.isFile() && onDisk.getCanonicalPath().startsWith(filesDir.getCanonicalPath())) {
				file = Files.readAllBytes(onDisk.toPath());
			}
			send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, "application/octet-stream");
		} finally {
			exchange.close();
		}
	}

	private void answer(HttpExchange exchange, Endpoint endpoint) throws IOException {
		Map<String, String> form = form(exchange);
		Session session = session(exchange);
		JSONObject reply = new JSONObject();
		try {
			Object payload;
			try {
				payload = endpoint.handle(new Call(exchange, session, internal(form.get("data"), session)));
				reply.put("result", OK);
			} catch (Refusal refusal) {
				payload = new JSONObject().put("errorMessage", refusal.getMessage());
				reply.put("result", refusal.result);
			}
			if (payload instanceof Session) {
				// the authentication: a new session whose key travels encrypted with AUTH_KEY
				reply.put("internal", StringUtils.encryptDES(((Session) payload).key, AUTH_KEY));
			} else if (payload instanceof Plain) {
				reply.put("internal", ((Plain) payload).json);
			} else if (payload != null) {
				reply.put("internal", session == null ? payload.toString() : StringUtils.encryptDES(payload.toString(), session.key));
			}
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
			return;
		}
		send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	/** The data field's internal: DES with the session's key, or plain JSON where the app sends it so. */
	private static JSONObject internal(String dataField, Session session) throws Exception {
		if (dataField == null || dataField.isEmpty()) return new JSONObject();
		String internal = new JSONObject(dataField).optString("internal", "");
		if (internal.startsWith("{")) return new JSONObject(internal);
		if (session == null || internal.isEmpty()) return new JSONObject();
		try {
			return new JSONObject(StringUtils.decryptDES(internal, session.key));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			String[] kv = part.split("=", 2);
			if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return form;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** The items of a data section whose field equals the value. */
	public JSONArray where(String section, String field, Object value) throws Exception {
		JSONArray all = data.optJSONArray(section), found = new JSONArray();
		for (int i = 0; all != null && i < all.length(); i++) {
			if (String.valueOf(all.getJSONObject(i).opt(field)).equals(String.valueOf(value))) found.put(all.getJSONObject(i));
		}
		return found;
	}
}
