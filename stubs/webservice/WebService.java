/*
 * Stand-in for the app's web service and for the venue search that NearbyService calls, on the
 * loopback port that res/values/strings.xml names. It keeps accounts, sessions, linked accounts
 * and shares in memory, reads its venues from stubs/venues.csv, and answers each call the app
 * makes. Run by hand with the README's command, or started by the tests through start().
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

public class WebService {
	public static final int PORT = 18765;
	private static final double NEARBY_METRES = 10000;
	private static final String[] ACCOUNT_NAMES = { "", "Facebook", "Twitter", "Flickr" };

	private static class Account {
		String name, email, password;
		TreeSet<Integer> links = new TreeSet<Integer>();
	}

	private static class Upload {
		String username;
		Map<String, String> fields;
		byte[] image;
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final List<Upload> uploads = new ArrayList<Upload>();
	private final List<String[]> venues = new ArrayList<String[]>();

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Web service on http://localhost:" + PORT + "/");
	}

	/** Starts the service once; a second call finds the port taken and leaves the first running. */
	public static void start() throws IOException {
		try {
			new WebService().listen();
		} catch (BindException e) {
		}
	}

	private void listen() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		for (String line : Files.readAllLines(Paths.get("stubs/venues.csv"), StandardCharsets.UTF_8)) {
			if (!line.isEmpty()) venues.add(line.split(","));
		}
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply(exchange, 500, "text/plain", e.toString());
			}
		});
		server.start();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.replaceAll(".*boundary=([^;]+).*", "$1"), form, files);
		} else {
			form.putAll(parseForm(new String(body, StandardCharsets.ISO_8859_1)));
		}
		String username = form.getOrDefault("username", "");
		String sessionUser = sessions.get(sessionId(exchange));
		boolean tokenValid = DigestUtils.sha1Hex(DigestUtils.md5Hex(username) + "poctos").equals(form.get("token"));
		Account account = accounts.get(username);

		if (path.equals("/createaccount") || path.equals("/login")) {
			String field = null, message = null;
			if (!tokenValid) {
				field = "token"; message = "The request is not valid.";
			} else if (path.equals("/createaccount")) {
				String password = form.getOrDefault("password", "");
				if (username.isEmpty()) { field = "username"; message = "Choose a username."; }
				else if (account != null) { field = "username"; message = "This username is taken."; }
				else if (password.isEmpty()) { field = "password"; message = "Choose a password."; }
				else if (form.getOrDefault("name", "").isEmpty()) { field = "name"; message = "Enter your name."; }
				else if (!form.getOrDefault("email", "").contains("@")) { field = "email"; message = "Enter a valid email address."; }
				else {
					account = new Account();
					account.name = form.get("name");
					account.email = form.get("email");
					account.password = password;
					accounts.put(username, account);
				}
			} else if (username.isEmpty()) {
				field = "username"; message = "Enter your username.";
			} else if (account == null) {
				field = "username"; message = "No account has this username.";
			} else if (!account.password.equals(form.get("password"))) {
				field = "password"; message = "Wrong password.";
			}
			if (message != null) {
				json(exchange, "{\"success\":false,\"message\":{" + quote(field) + ":" + quote(message) + "}}");
			} else {
				String session = UUID.randomUUID().toString();
				sessions.put(session, username);
				exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
				json(exchange, "{\"success\":true}");
			}
		} else if (path.equals("/logout")) {
			if (tokenValid) sessions.values().removeIf(username::equals);
			json(exchange, "{\"success\":" + tokenValid + "}");
		} else if (path.equals("/issharable")) {
			if (!tokenValid || account == null) {
				json(exchange, "{\"success\":false,\"message\":\"Unknown account.\"}");
			} else {
				json(exchange, "{\"account\":" + account.links + "}");
			}
		} else if (path.equals("/share")) {
			if (!tokenValid || !username.equals(sessionUser) || !files.containsKey("image")) {
				json(exchange, "{\"success\":false,\"message\":\"Log in again to share.\"}");
			} else {
				Upload upload = new Upload();
				upload.username = username;
				upload.fields = form;
				upload.image = files.get("image");
				uploads.add(upload);
				json(exchange, "{\"success\":true}");
			}
		} else if (path.startsWith("/image/")) {
			reply(exchange, 200, "image/jpeg", uploads.get(Integer.parseInt(path.substring(7))).image);
		} else if (path.equals("/community") || path.startsWith("/member/")) {
			String member = path.equals("/community") ? null : path.substring(8);
			StringBuilder list = new StringBuilder();
			for (int i = uploads.size() - 1; i >= 0; i--) {
				Upload upload = uploads.get(i);
				if (member != null && !member.equals(upload.username)) continue;
				list.append("<li><img src=\"/image/").append(i).append("\" width=\"100\"> ").append(escape(upload.username));
				for (Map.Entry<String, String> field : upload.fields.entrySet()) {
					if (!field.getKey().equals("token")) list.append(" ").append(escape(field.getKey() + "=" + field.getValue()));
				}
				list.append("</li>\n");
			}
			page(exchange, member == null ? "Community" : escape(member), "<ul>\n" + list + "</ul>");
		} else if (path.equals("/accountsettings") || path.equals("/linkedaccounts")) {
			if (account == null || !username.equals(sessionUser)) {
				page(exchange, "Not logged in", "<p>Log in to the app first.</p>");
			} else if (path.equals("/accountsettings")) {
				page(exchange, "Account settings", "<p>Name: " + escape(account.name) + "<br>Email: " + escape(account.email)
						+ "<br>Username: " + escape(username) + "</p>");
			} else {
				if (form.containsKey("link")) account.links.add(Integer.parseInt(form.get("link")));
				if (form.containsKey("unlink")) account.links.remove(Integer.parseInt(form.get("unlink")));
				StringBuilder links = new StringBuilder();
				for (int i = 1; i < ACCOUNT_NAMES.length; i++) {
					boolean linked = account.links.contains(i);
					links.append("<li>").append(ACCOUNT_NAMES[i]).append(linked ? ": linked" : ": not linked")
						.append(" <a href=\"?username=").append(escape(username)).append(linked ? "&amp;unlink=" : "&amp;link=")
						.append(i).append("\">").append(linked ? "unlink" : "link").append("</a></li>\n");
				}
				page(exchange, "Linked accounts", "<ul>\n" + links + "</ul>");
			}
		} else if (path.equals("/venues/search")) {
			json(exchange, venueSearch(form.get("ll")));
		} else {
			reply(exchange, 404, "text/plain", "Not found");
		}
	}

	/** The venues within NEARBY_METRES of "lat,lng", nearest first, in the venue search's shape. */
	private String venueSearch(String ll) {
		String[] position = ll.split(",");
		double latitude = Double.parseDouble(position[0]), longitude = Double.parseDouble(position[1]);
		Map<String[], Long> distances = new LinkedHashMap<String[], Long>();
		for (String[] venue : venues) {
			double metres = distance(latitude, longitude, Double.parseDouble(venue[1]), Double.parseDouble(venue[2]));
			if (metres <= NEARBY_METRES) distances.put(venue, Math.round(metres));
		}
		List<String[]> nearby = new ArrayList<String[]>(distances.keySet());
		nearby.sort(Comparator.comparing(distances::get));
		StringBuilder items = new StringBuilder();
		for (String[] venue : nearby) {
			if (items.length() > 0) items.append(",");
			items.append("{\"name\":").append(quote(venue[0])).append(",\"location\":{\"distance\":").append(distances.get(venue))
				.append(",\"lat\":").append(venue[1]).append(",\"lng\":").append(venue[2])
				.append(",\"city\":").append(quote(venue[3])).append(",\"state\":").append(quote(venue[4]))
				.append(",\"country\":").append(quote(venue[5])).append("}}");
		}
		return "{\"response\":{\"groups\":[{\"type\":\"nearby\",\"items\":[" + items + "]}]}}";
	}

	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String sessionId(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		Matcher matcher = Pattern.compile("session=([^;\\s]+)").matcher(cookies == null ? "" : cookies);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static Map<String, String> parseForm(String encoded) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		if (encoded == null || encoded.isEmpty()) return form;
		for (String pair : encoded.split("&")) {
			int equals = pair.indexOf('=');
			String key = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return form;
	}

	/** Splits a multipart/form-data body: text parts go to form, parts with a file name to files. */
	private static void parseMultipart(byte[] body, String boundary, Map<String, String> form, Map<String, byte[]> files) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String[] parts = text.split(Pattern.quote("--" + boundary));
		for (String part : parts) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) continue;
			String headers = part.substring(0, headerEnd);
			byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) continue;
			if (headers.contains("filename=")) files.put(name.group(1), content);
			else form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
		}
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void page(HttpExchange exchange, String title, String content) throws IOException {
		reply(exchange, 200, "text/html; charset=utf-8",
				"<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>\n" + content + "\n</body></html>");
	}

	private static void json(HttpExchange exchange, String json) throws IOException {
		reply(exchange, 200, "application/json", json);
	}

	private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
		reply(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, content.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(content);
		}
	}
}
