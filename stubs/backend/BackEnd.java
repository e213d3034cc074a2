/*
 * Stand-in for the app's back end (http://crm.example/..., api.example, sales.example,
 * home.crm.example, server.example, service.example, api.vendor.example, api.sales.example and the
 * picture and file storage), which can't be had here: one small HTTP server that keeps its data in
 * memory while it runs, started from stubs/backend/seed.json. The app reaches it through the JVM's
 * proxy settings (http.proxyHost, http.proxyPort), so a call arrives as a proxy request with the
 * whole URL; the server answers by its path, whatever host the URL names.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Paths: each module's file has a register method that puts its paths in the registry (see
 * start); the wire format is BaseBiz's. Any other path is the picture and file storage when it
 * names the company's folder ("/" + coi + "/..." once URL-decoded, as Global's folders do): a POST
 * stores the raw bytes under that name, a GET answers them (the "!80" and "!h160" thumbnail
 * suffixes answer the same bytes). Everything else answers 404.
 */
public final class BackEnd {

	/** The port of main when no argument names one. */
	public static final int PORT = 8910;

	/** The seed, from the project's folder (the working directory of mvn and of the tests). */
	static final String SEED = "stubs/backend/seed.json";

	private static HttpServer server;
	private static Store store;
	private static final Map<String, Handler> paths = new HashMap<String, Handler>();

	/** Runs the back end on the port args[0] (default 8910) until the process ends. */
	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("Back end (stand-in) on 127.0.0.1:" + port + "; point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port);
	}

	/**
	 * Starts the back end afresh from the seed on 127.0.0.1.
	 * @param port the port, 0 for a free one
	 * @return the port it listens on
	 */
	public static synchronized int start(int port) throws Exception {
		stop();
		store = new Store(new File(SEED));
		paths.clear();
		AccountPaths.register(paths);
		SyncPaths.register(paths);
		GoalPaths.register(paths);
		CustomerPaths.register(paths);
		EmployeePaths.register(paths);
		OpportunityPaths.register(paths);
		DailyPaths.register(paths);
		ApprovePaths.register(paths);
		BbsPaths.register(paths);
		MessagePaths.register(paths);
		TravelPaths.register(paths);
		FilePaths.register(paths);
		MonitorPaths.register(paths);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", BackEnd::handle);
		server.start();
		return server.getAddress().getPort();
	}

	/** Stops the back end; its data is gone. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** One request, on the server's single thread, so the handlers need no locks. */
	private static void handle(HttpExchange exchange) {
		try {
			byte[] body = readAll(exchange.getRequestBody());
			Handler handler = paths.get(exchange.getRequestURI().getPath());
			if (handler != null) {
				JSONObject answer;
				try {
					answer = handler.answer(store, form(new String(body, "UTF-8")));
				} catch (Store.Expired e) {
					answer = Store.expired();
				}
				send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes("UTF-8"));
				return;
			}
			String name = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
			if (name.startsWith("/" + store.company.getLong("coi") + "/")) {
				if ("POST".equals(exchange.getRequestMethod())) {
					store.blobs.put(name, body);
					send(exchange, 200, "application/json; charset=UTF-8", Store.ok().toString().getBytes("UTF-8"));
					return;
				}
				if (name.endsWith("!80")) {
					name = name.substring(0, name.length() - "!80".length());
				} else if (name.endsWith("!h160")) {
					name = name.substring(0, name.length() - "!h160".length());
				}
				byte[] bytes = store.blobs.get(name);
				if (bytes != null) {
					String type = URLConnection.guessContentTypeFromName(name);
					send(exchange, 200, type == null ? "application/octet-stream" : type, bytes);
					return;
				}
			}
			send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			} catch (Exception ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	/** The form parameters of a body (application/x-www-form-urlencoded, UTF-8). */
	private static Map<String, String> form(String body) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws Exception {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private static byte[] readAll(InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int length;
		while ((length = is.read(buffer)) != -1) {
			bos.write(buffer, 0, length);
		}
		is.close();
		return bos.toByteArray();
	}
}
