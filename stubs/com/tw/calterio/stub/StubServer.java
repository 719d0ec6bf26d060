/*
 * Stand-in for the servers that the code talks to and that can't be had here, on one small HTTP
 * server on 127.0.0.1 (the JDK's com.sun.net.httpserver), a route each:
 * - the game's backend: POST /iab/conf answers "YES|<url>" to a JSON body whose purchase field
 *   parses with a purchaseToken, else "NO|<url>"; POST /iab/delete answers 200;
 * - the online tool SDK's mission server: POST /mission/complete checks the form's sign against the
 *   app key and records the action per device and package, answering {"code": N};
 * - the tracker: GET /record.php records the query's fields.
 * It keeps what it got, so that runs can show it.
 */
package com.tw.calterio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.obrera.tool.sdk.OtUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	public static final int CODE_ACCEPTED = 0;
	public static final int CODE_WRONG_SIGN = 401;
	static final String[] RECORD_FIELDS = { "actiontype", "event_tag", "adid", "deviceid", "uuid", "gadid", "imei", "time", "mac" };

	public final List<String> confBodies = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> deleteBodies = Collections.synchronizedList(new ArrayList<String>());
	/** Accepted mission actions, keyed by "serial|package". */
	public final Map<String, List<String>> actions = Collections.synchronizedMap(new LinkedHashMap<String, List<String>>());
	public final List<Map<String, String>> records = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final HttpServer server;
	private final String appKey;

	private StubServer(String appKey) throws IOException {
		this.appKey = appKey;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/iab/conf", route(new Route() {
			public String answer(HttpExchange exchange, String body) {
				confBodies.add(body);
				boolean valid;
				try {
					valid = !new JSONObject(new JSONObject(body).optString("purchase")).optString("purchaseToken").isEmpty();
				} catch (JSONException e) {
					valid = false;
				}
				return (valid ? "YES|" : "NO|") + url() + "/shop";
			}
		}));
		server.createContext("/iab/delete", route(new Route() {
			public String answer(HttpExchange exchange, String body) {
				deleteBodies.add(body);
				return "OK";
			}
		}));
		server.createContext("/mission/complete", route(new Route() {
			public String answer(HttpExchange exchange, String body) {
				Map<String, String> form = decode(body);
				String sign = form.remove("sign");
				if (!OtUtil.MD5(String.join("", form.values()) + StubServer.this.appKey).equals(sign)) {
					return "{\"code\": " + CODE_WRONG_SIGN + "}";
				}
				String device = form.get("serial") + "|" + form.get("package");
				synchronized (actions) {
					actions.computeIfAbsent(device, k -> new ArrayList<String>()).add(form.get("act"));
				}
				return "{\"code\": " + CODE_ACCEPTED + "}";
			}
		}));
		server.createContext("/record.php", route(new Route() {
			public String answer(HttpExchange exchange, String body) {
				Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
				Map<String, String> record = new LinkedHashMap<String, String>();
				for (String field : RECORD_FIELDS) {
					if (query.containsKey(field)) {
						record.put(field, query.get(field));
					}
				}
				records.add(record);
				return "ok|recorded " + record;
			}
		}));
	}

	/** Starts the server on a free port; appKey is the key that mission signs are checked with. */
	public static StubServer start(String appKey) throws IOException {
		StubServer stub = new StubServer(appKey);
		stub.server.start();
		return stub;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	interface Route {
		String answer(HttpExchange exchange, String body) throws Exception;
	}

	private static HttpHandler route(final Route route) {
		return new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] answer;
				int status = 200;
				try {
					String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					answer = route.answer(exchange, body).getBytes(StandardCharsets.UTF_8);
				} catch (Exception e) {
					status = 400;
					answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
				}
				exchange.sendResponseHeaders(status, answer.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer);
				}
			}
		};
	}

	/** Form or query fields, sorted by name. */
	static Map<String, String> decode(String form) {
		Map<String, String> fields = new TreeMap<String, String>();
		if (form == null || form.isEmpty()) {
			return fields;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return fields;
	}
}
