/*
 * Stand-in for Google's Drive server (the real one can't be reached here): a small Drive v3
 * HTTP server on 127.0.0.1 holding its files in memory. It serves what the app calls: list
 * with q "name = '...'" or "'...' in parents", create from metadata alone (a folder), create
 * with content (multipart upload), get metadata and download (alt=media).
 * Run on its own (port 8080, or the first argument): mvn -q compile exec:java -Dexec.mainClass=stubs.DriveServer
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Keeps file metadata in memory keyed by id, with content bytes held separately, and answers Drive
 * v3 HTTP calls on loopback through one synchronized handler. Tests can also seed files with add
 * and read uploads back with content, without going through HTTP.
 */
public class DriveServer {

	private static final Pattern NAME_QUERY = Pattern.compile("name\\s*=\\s*'(.*)'");
	private static final Pattern PARENT_QUERY = Pattern.compile("'(.*)'\\s+in\\s+parents");

	private final HttpServer server;
	private final Map<String, JsonObject> files = new LinkedHashMap<String, JsonObject>();
	private final Map<String, byte[]> contents = new HashMap<String, byte[]>();

	/** Starts serving on 127.0.0.1 at the port, 0 for any free one. */
	public DriveServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				send(exchange, 400, error(400, String.valueOf(e.getMessage())));
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public static void main(String[] args) throws IOException {
		DriveServer driveServer = new DriveServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Drive stand-in at " + driveServer.getRootUrl());
	}

	/** The root URL that a Drive.Builder is pointed at. */
	public String getRootUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Stores a file from its metadata and content (null for a folder); returns its metadata. */
	public synchronized JsonObject add(JsonObject metadata, byte[] content) {
		JsonObject file = metadata.deepCopy();
		if (!file.has("id")) {
			file.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
		}
		if (!file.has("mimeType")) {
			file.addProperty("mimeType", "application/octet-stream");
		}
		file.addProperty("kind", "drive#file");
		String id = file.get("id").getAsString();
		files.put(id, file);
		if (content != null) {
			contents.put(id, content);
		}
		return file;
	}

	/** The content of the newest file with this name, or null. */
	public synchronized byte[] content(String name) {
		byte[] found = null;
		for (JsonObject file : files.values()) {
			if (name.equals(file.get("name").getAsString())) {
				found = contents.get(file.get("id").getAsString());
			}
		}
		return found;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		// Any Bearer value is accepted here, whereas Drive itself checks the token and answers 401
		// to one it rejects.
		if (auth == null || !auth.startsWith("Bearer ")) {
			send(exchange, 401, error(401, "Login Required"));
			return;
		}
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		if (method.equals("GET") && path.equals("/drive/v3/files")) {
			JsonObject result = new JsonObject();
			result.addProperty("kind", "drive#fileList");
			result.add("files", list(query.get("q")));
			send(exchange, 200, result);
		} else if (method.equals("POST") && path.equals("/drive/v3/files")) {
			JsonObject metadata = JsonParser.parseString(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
			send(exchange, 200, add(metadata, null));
		} else if (method.equals("POST") && path.equals("/upload/drive/v3/files")
				&& "multipart".equals(query.get("uploadType"))) {
			byte[][] parts = multipartParts(exchange.getRequestHeaders().getFirst("Content-Type"), body(exchange));
			JsonObject metadata = JsonParser.parseString(new String(parts[0], StandardCharsets.UTF_8)).getAsJsonObject();
			send(exchange, 200, add(metadata, parts[1]));
		} else if (method.equals("GET") && path.startsWith("/drive/v3/files/")) {
			String id = path.substring("/drive/v3/files/".length());
			JsonObject file = files.get(id);
			if (file == null) {
				send(exchange, 404, error(404, "File not found: " + id));
			} else if ("media".equals(query.get("alt"))) {
				byte[] content = contents.get(id);
				// A file with no stored content, such as a folder, downloads here as an empty 200
				// response, where Drive answers with an error.
				send(exchange, 200, "application/octet-stream", content == null ? new byte[0] : content);
			} else {
				send(exchange, 200, file);
			}
		} else {
			send(exchange, 404, error(404, "Not found: " + method + " " + path));
		}
	}

	/** The files that a Drive query q "name = '...'" or "'...' in parents" matches. */
	public synchronized JsonArray list(String q) {
		JsonArray found = new JsonArray();
		Matcher byName = NAME_QUERY.matcher(q == null ? "" : q);
		Matcher byParent = PARENT_QUERY.matcher(q == null ? "" : q);
		for (JsonObject file : files.values()) {
			boolean matches = true;
			// A q of any other form, or none at all, lists every stored file in one response with
			// full metadata and no paging. Drive instead parses its full query language, rejects a
			// malformed q with 400, pages results with nextPageToken and by default returns only a
			// few fields per file.
			if (byName.matches()) {
				matches = byName.group(1).equals(file.get("name").getAsString());
			} else if (byParent.matches()) {
				matches = file.has("parents") && file.getAsJsonArray("parents").contains(new JsonPrimitive(byParent.group(1)));
			}
			if (matches) {
				found.add(file);
			}
		}
		return found;
	}

	private static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return in.readAllBytes();
	}

	/** The bodies of the parts of a multipart/related body, in order. */
	private static byte[][] multipartParts(String contentType, byte[] body) {
		Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!boundaryMatcher.find()) {
			throw new IllegalArgumentException("no multipart boundary");
		}
		byte[] delimiter = ("--" + boundaryMatcher.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[][] parts = new byte[2][];
		int count = 0;
		int start = indexOf(body, delimiter, 0);
		while (start >= 0 && count < parts.length) {
			int partStart = start + delimiter.length;
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			int partEnd = next - 2; // the CRLF before the delimiter
			parts[count++] = java.util.Arrays.copyOfRange(body, headersEnd + 4, partEnd);
			start = next;
		}
		if (count < parts.length) {
			throw new IllegalArgumentException("multipart upload needs metadata and content");
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static JsonObject error(int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject result = new JsonObject();
		result.add("error", error);
		return result;
	}

	private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
		send(exchange, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
