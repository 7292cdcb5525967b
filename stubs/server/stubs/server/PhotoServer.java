// Stand-in for the photo service (http://photos.example) and the notes service (http://notes.example/message): users, photos, likes and linked services kept in memory.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API (Basic auth, realm "Application", on everything but POST /users, /images/ and /message):
 * POST /users (form username, email, password) -> 201 user;
 * GET /me -> user with its linked services;
 * GET /photos, /me/photos, /me/likes ?count=&max_pid= -> newest first, pids below max_pid;
 * POST /photos (multipart description, share, photo) -> 201 photo, with a 100 px wide thumbnail;
 * GET /photos/{pid}/likes -> users; POST / DELETE /photos/{pid}/likes -> like / unlike;
 * GET /images/{name} -> stored image; the six link pages of Upload link that service;
 * GET /message?code_version=&msg_id=&pkg= -> newest matching note of stubs/notes.json after
 * msg_id, or an empty body.
 * Errors answer {"error": text}.
 */
public class PhotoServer {
	static final String BASE = "http://photos.example:80";
	static final String NOTES = "stubs/notes.json";
	static final Map<String, String> LINK_PAGES = Map.of(
			"/oauth2s/facebook/new", "facebook", "/twitter/oauth/new", "twitter",
			"/tumblr/oauth/new", "tumblr", "/weibo/oauth/new", "weibo",
			"/flickr/auth/new", "flickr", "/posterous/auth/new", "posterous");
	static final String[] SHARE_OPTIONS = {"facebook", "twitter", "tumblr", "weibo", "flickr", "posterous"};

	static class User {
		String name, password;
		Set<String> services = new LinkedHashSet<>();
	}

	static class Photo {
		int pid;
		User owner;
		String description;
		Date takenAt = new Date();
		int thumbHeight;
		Set<User> likers = new LinkedHashSet<>();
		List<String> sharedTo = new ArrayList<>();
	}

	static class Image {
		byte[] bytes;
		String type;

		Image(byte[] bytes, String type) {
			this.bytes = bytes;
			this.type = type;
		}
	}

	private final Map<String, User> users = new LinkedHashMap<>();
	private final List<Photo> photos = new ArrayList<>();
	private final Map<String, Image> images = new HashMap<>();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		new PhotoServer().start();
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, error(e.toString()));
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException, JSONException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
		Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
		if (path.equals("/message")) {
			note(ex, query);
			return;
		}
		if (method.equals("POST") && path.equals("/users")) {
			register(ex, parseForm(new String(body, StandardCharsets.UTF_8)));
			return;
		}
		if (path.startsWith("/images/")) {
			Image image = images.get(path.substring(8));
			if (image == null) {
				send(ex, 404, error("No image " + path.substring(8)));
			} else {
				ex.getResponseHeaders().set("Content-Type", image.type);
				send(ex, 200, image.bytes);
			}
			return;
		}
		User me = authenticate(ex);
		if (me == null) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Application\"");
			send(ex, 401, error("Wrong username or password"));
		} else if (LINK_PAGES.containsKey(path)) {
			me.services.add(LINK_PAGES.get(path));
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			send(ex, 200, ("<html><body>" + LINK_PAGES.get(path) + " is linked to " + me.name + ".</body></html>").getBytes(StandardCharsets.UTF_8));
		} else if (method.equals("GET") && path.equals("/me")) {
			send(ex, 200, userJson(me));
		} else if (method.equals("GET") && path.matches("/photos|/me/photos|/me/likes")) {
			JSONArray array = new JSONArray();
			int maxPid = query.containsKey("max_pid") ? Integer.parseInt(query.get("max_pid")) : Integer.MAX_VALUE;
			int count = Integer.parseInt(query.getOrDefault("count", "32"));
			for (int i = photos.size() - 1; i >= 0 && array.length() < count; i--) {
				Photo p = photos.get(i);
				if (p.pid < maxPid && (path.equals("/photos") || (path.equals("/me/photos") ? p.owner == me : p.likers.contains(me))))
					array.put(photoJson(p, me));
			}
			send(ex, 200, array);
		} else if (method.equals("POST") && path.equals("/photos")) {
			upload(ex, me, body);
		} else if (path.matches("/photos/[1-9]\\d*/likes") && Integer.parseInt(path.split("/")[2]) <= photos.size()) {
			Photo p = photos.get(Integer.parseInt(path.split("/")[2]) - 1);
			if (method.equals("GET")) {
				JSONArray array = new JSONArray();
				for (User u : p.likers)
					array.put(userJson(u));
				send(ex, 200, array);
				return;
			}
			if (method.equals("POST"))
				p.likers.add(me);
			else
				p.likers.remove(me);
			send(ex, 200, photoJson(p, me));
		} else {
			send(ex, 404, error("Not found: " + method + " " + path));
		}
	}

	private void register(HttpExchange ex, Map<String, String> form) throws IOException, JSONException {
		String name = form.getOrDefault("username", ""), email = form.getOrDefault("email", ""), password = form.getOrDefault("password", "");
		if (!name.matches("\\w+") || !email.contains("@") || password.isEmpty()) {
			send(ex, 400, error("Enter a username of letters and digits, an email address and a password"));
		} else if (users.containsKey(name)) {
			send(ex, 409, error("The username " + name + " is already taken"));
		} else {
			User u = new User();
			u.name = name;
			u.password = password;
			users.put(name, u);
			// a plain square in a colour of its own as the profile picture
			BufferedImage avatar = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = avatar.createGraphics();
			g.setColor(new Color(name.hashCode() & 0xffffff));
			g.fillRect(0, 0, 100, 100);
			g.dispose();
			images.put("u_" + name + ".png", new Image(encode(avatar, "png"), "image/png"));
			send(ex, 201, userJson(u));
		}
	}

	private void upload(HttpExchange ex, User me, byte[] body) throws IOException, JSONException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, byte[]> parts = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
		byte[] bytes = parts.get("photo");
		BufferedImage image = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
		if (image == null) {
			send(ex, 400, error("The upload is not an image"));
			return;
		}
		Photo p = new Photo();
		p.pid = photos.size() + 1;
		p.owner = me;
		p.description = parts.containsKey("description") ? new String(parts.get("description"), StandardCharsets.UTF_8) : "";
		int share = parts.containsKey("share") ? Integer.parseInt(new String(parts.get("share"), StandardCharsets.UTF_8)) : 0;
		// only services the user has linked can be shared to
		for (int i = 0; i < SHARE_OPTIONS.length; i++)
			if ((share & (1 << i)) != 0 && me.services.contains(SHARE_OPTIONS[i]))
				p.sharedTo.add(SHARE_OPTIONS[i]);
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
		ImageReader reader = ImageIO.getImageReaders(in).next();
		images.put("p" + p.pid, new Image(bytes, "image/" + reader.getFormatName().toLowerCase()));
		p.thumbHeight = Math.max(1, image.getHeight() * 100 / image.getWidth());
		BufferedImage thumb = new BufferedImage(100, p.thumbHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.drawImage(image, 0, 0, 100, p.thumbHeight, null);
		g.dispose();
		images.put("p" + p.pid + "_100.jpg", new Image(encode(thumb, "jpg"), "image/jpeg"));
		photos.add(p);
		send(ex, 201, photoJson(p, me));
	}

	private void note(HttpExchange ex, Map<String, String> query) throws IOException, JSONException {
		JSONArray notes = new JSONArray(new String(Files.readAllBytes(Paths.get(NOTES)), StandardCharsets.UTF_8));
		int version = Integer.parseInt(query.getOrDefault("code_version", "0"));
		JSONObject newest = null;
		for (int i = 0; i < notes.length(); i++) {
			JSONObject n = notes.getJSONObject(i);
			// a note may be limited to one package and to versions below a given version code
			if (n.getInt("messageID") > Integer.parseInt(query.getOrDefault("msg_id", "0"))
					&& (!n.has("pkg") || n.getString("pkg").equals(query.get("pkg")))
					&& version < n.optInt("below_version", Integer.MAX_VALUE)
					&& (newest == null || n.getInt("messageID") > newest.getInt("messageID")))
				newest = n;
		}
		if (newest == null)
			send(ex, 200, new byte[0]);
		else
			send(ex, 200, new JSONObject().put("messageID", newest.getInt("messageID")).put("html", newest.getString("html")));
	}

	private User authenticate(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic "))
			return null;
		String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		User u = users.get(pair[0]);
		return u != null && pair.length == 2 && u.password.equals(pair[1]) ? u : null;
	}

	private JSONObject userJson(User u) throws JSONException {
		int count = 0;
		for (Photo p : photos)
			if (p.owner == u)
				count++;
		JSONArray services = new JSONArray();
		for (String s : u.services)
			services.put(new JSONObject().put("id", s));
		return new JSONObject().put("username", u.name).put("first_name", "").put("last_name", "")
				.put("photos_count", count)
				.put("profile_pictures", new JSONArray().put(imageJson("u_" + u.name + ".png", 100, 100)))
				.put("services", services);
	}

	private JSONObject photoJson(Photo p, User me) throws JSONException {
		return new JSONObject().put("pid", Integer.toString(p.pid)).put("url", BASE + "/images/p" + p.pid)
				.put("description", p.description).put("likes_count", p.likers.size()).put("liked", p.likers.contains(me))
				.put("user", userJson(p.owner)).put("taken_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(p.takenAt))
				.put("thumbnails", new JSONArray().put(imageJson("p" + p.pid + "_100.jpg", 100, p.thumbHeight)))
				.put("shared_to", new JSONArray(p.sharedTo));
	}

	private static JSONObject imageJson(String name, int width, int height) throws JSONException {
		return new JSONObject().put("url", BASE + "/images/" + name).put("width", width).put("height", height);
	}

	private static byte[] encode(BufferedImage image, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("error", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> map = new HashMap<>();
		if (text != null && !text.isEmpty())
			for (String pair : text.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return map;
	}

	/** Part name to its bytes; ISO-8859-1 keeps every byte as one char. */
	private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (split < 0 || name < 0 || name > split)
				continue;
			String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	private static void send(HttpExchange ex, int code, Object json) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(ex, code, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
