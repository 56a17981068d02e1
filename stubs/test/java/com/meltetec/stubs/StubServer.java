package com.meltetec.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the email-list service on this machine (loopback only), for the tests and the start
 * command: the API replacement (Api) at /1.3/, a stand-in for the sign-in service's OAuth2 code flow
 * at /oauth2 (authorize page, token, metadata), and one placeholder PNG for the chart and avatar
 * image requests that reach it through the http.proxyHost setting. As a chart service does, it
 * refuses a chart without a size (chs=<width>x<height>) or with data that is not a number.
 */
public class StubServer {
	private static final String JSON = "application/json; charset=utf-8";
	/** A plain 16x16 grey square. */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFElEQVR42mO4SyJgGNUwqmH4agAAdomXHx+VErsAAAAASUVORK5CYII=");

	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final HttpServer server;
	private final Api api;
	/** username -> API key (<access token>-<dc>) */
	private final Map<String, String> keys = new LinkedHashMap<>();
	/** authorization code -> {key, redirect_uri} */
	private final Map<String, String[]> codes = new ConcurrentHashMap<>();

	private StubServer() throws IOException, JSONException {
		try (InputStream in = StubServer.class.getResourceAsStream("/stubs/sample-data.json")) {
			api = new Api(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		}
		for (JSONObject a : Api.objs(api.data.getJSONArray("accounts"))) keys.put(a.getString("username"), a.getString("key"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	/** Starts a server with fresh sample data on a free loopback port and points the app at it. */
	public static StubServer start() {
		try {
			StubServer s = new StubServer();
			String base = "http://127.0.0.1:" + s.port();
			System.setProperty("meltetec.api.url", base + "/1.3/");
			System.setProperty("meltetec.signin.url", base + "/oauth2");
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(s.port()));
			return s;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("The stub server did not start", e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			// a proxied request names its host: an image
			if (uri.getHost() != null) {
				String q = String.valueOf(uri.getRawQuery());
				if (q.contains("chd=") && (!q.matches("(.*&)?chs=\\d+x\\d+(&.*)?") || q.contains("NaN"))) send(ex, 400, "text/plain", "Bad chart: " + q);
				else send(ex, 200, "image/png", PNG);
				return;
			}
			Map<String, String> p = form(uri.getRawQuery());
			p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String path = uri.getPath();
			if (path.startsWith("/1.3/")) send(ex, 200, JSON, api.call(p.get("method"), p));
			else if (path.equals("/oauth2/authorize")) authorize(ex, p);
			else if (path.equals("/oauth2/token")) token(ex, p);
			else if (path.equals("/oauth2/metadata")) metadata(ex);
			else send(ex, 404, "text/plain", "Not found: " + path);
		} catch (RuntimeException | JSONException e) {
			send(ex, 500, "text/plain", e);
		} finally {
			ex.close();
		}
	}

	/** GET: the sign-in form. POST: back to redirect_uri with a code, or with error=access_denied. */
	private void authorize(HttpExchange ex, Map<String, String> p) throws IOException {
		String back = p.get("redirect_uri");
		if (back == null) {
			send(ex, 400, "text/plain", "redirect_uri is required");
		} else if (ex.getRequestMethod().equals("GET")) {
			send(ex, 200, "text/html; charset=utf-8", "<html><head><title>Sign in</title></head><body><form method=\"post\" action=\"authorize\">"
					+ "<input type=\"hidden\" name=\"client_id\" value=\"" + html(p.getOrDefault("client_id", "")) + "\">"
					+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + html(back) + "\">"
					+ "<p>Username <input name=\"username\"></p><input type=\"submit\" name=\"allow\" value=\"Log in\"> "
					+ "<input type=\"submit\" name=\"deny\" value=\"Deny\"></form></body></html>");
		} else {
			String key = p.containsKey("deny") ? null : keys.get(p.getOrDefault("username", "").trim());
			String code = UUID.randomUUID().toString().replace("-", "");
			if (key != null) codes.put(code, new String[] {key, back});
			// The redirect carries only a code or an error. A state parameter sent to authorize is
			// not passed back here, unlike the OAuth2 code flow, which returns it unchanged, and
			// response_type and client_id are never checked.
			ex.getResponseHeaders().set("Location", back + (back.contains("?") ? "&" : "?") + (key == null ? "error=access_denied" : "code=" + code));
			send(ex, 302, "text/plain", "");
		}
	}

	/** Trades a code (once) for the access token: the account key without its "-<dc>". */
	private void token(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		String[] grant = codes.remove(p.getOrDefault("code", ""));
		// Client credentials are not checked here, and a request without redirect_uri is accepted
		// even when authorize got one. The OAuth2 code flow instead requires that client and the
		// same redirect_uri at the token step.
		if (!"authorization_code".equals(p.get("grant_type"))) {
			send(ex, 400, JSON, "{\"error\":\"unsupported_grant_type\"}");
		} else if (grant == null || p.containsKey("redirect_uri") && !grant[1].equals(p.get("redirect_uri"))) {
			send(ex, 400, JSON, "{\"error\":\"invalid_grant\"}");
		} else {
			send(ex, 200, JSON, new JSONObject().put("access_token", grant[0].substring(0, grant[0].lastIndexOf('-'))).put("expires_in", 0));
		}
	}

	/** The datacenter of the account whose token the "Authorization: OAuth <token>" header gives. */
	private void metadata(HttpExchange ex) throws IOException, JSONException {
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		for (Map.Entry<String, String> k : keys.entrySet()) {
			if (auth.startsWith("OAuth ") && k.getValue().startsWith(auth.substring(6).trim() + "-")) {
				send(ex, 200, JSON, new JSONObject().put("dc", k.getValue().substring(k.getValue().lastIndexOf('-') + 1))
						.put("accountname", k.getKey()).put("api_endpoint", "http://127.0.0.1:" + port()));
				return;
			}
		}
		send(ex, 401, JSON, "{\"error\":\"invalid_token\"}");
	}

	private static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) ex.getResponseBody().write(bytes);
	}

	private static Map<String, String> form(String s) {
		Map<String, String> p = new LinkedHashMap<>();
		for (String pair : s == null ? new String[0] : s.split("&")) {
			int i = pair.indexOf('=');
			if (!pair.isEmpty()) p.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
		}
		return p;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
