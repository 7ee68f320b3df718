/*
 * Stand-in server for the app's tests and start command: HTTPS on 127.0.0.1:443 for the hosts of
 * stubs/hosts. It answers the Live REST calls (apis.live.net/v5.0), the Facebook query call
 * (api.facebook.com/method/fql.query) and pictures (graph.facebook.com/<uid>/picture), the gate config
 * (gate.callevex.com/wlm/config) and the crash reports (www.crashreports.example/log/), from the
 * accounts of standin.Accounts and from what clients sent; anything else is 404. Its key and
 * certificate (stubs/standin-server.jks, beside the data file) chain to the stand-in CA of
 * stubs/standin-trust.jks. Not part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpsStandIn {

	private static final String API = "https://apis.live.net/v5.0/";
	private static final String JSON = "application/json; charset=UTF-8";
	private static final String DEFAULT_PICTURE = "http://js.live.net/static/img/DefaultUserPicture.png";
	private static final Pattern FQL_USERS = Pattern.compile(
			"\\s*select\\s+(.+?)\\s+from\\s+user\\s+where\\s+uid\\s+in\\s*\\((.*)\\)\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern FQL_VALUE = Pattern.compile("[^',\\s]+");

	private static HttpsServer sServer;
	/** Drive folders and files of every user by id, and the bytes of each file. */
	private static final Map<String, JSONObject> ITEMS = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, byte[]> CONTENTS = new HashMap<String, byte[]>();
	/** The bodies of POST requests by path, oldest first. */
	private static final Map<String, List<String>> RECEIVED = new HashMap<String, List<String>>();
	private static int sLastItem;

	private HttpsStandIn() {
	}

	/**
	 * Starts the server once per JVM. A Robolectric sandbox loads its own copy of this class: that copy
	 * hands over to the one of the system class loader, so every test class shares one server. The
	 * JDK's TLS makes its first engine here, so call this before any other use of that TLS.
	 */
	public static synchronized void start() {
		final Class<?> home = home();
		if (home != HttpsStandIn.class) {
			call(home, "start");
			return;
		}
		if (sServer != null) {
			return;
		}
		final File data = new File(System.getProperty("wlm.stubs.data", "stubs/accounts.json"));
		final char[] password = "changeit".toCharArray();
		// The JDK's TLS sets itself up once per JVM, from the first security provider: a test's
		// Conscrypt steps aside meanwhile, or that set-up fails for good.
		final Provider first = Security.getProviders()[0];
		final boolean foreign = !"SUN".equals(first.getName());
		if (foreign) {
			Security.removeProvider(first.getName());
		}
		try {
			final KeyStore keys = KeyStore.getInstance("JKS");
			final InputStream in = new FileInputStream(new File(data.getParentFile(), "standin-server.jks"));
			try {
				keys.load(in, password);
			} finally {
				in.close();
			}
			final KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			factory.init(keys, password);
			final SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(factory.getKeyManagers(), null, null);
			context.createSSLEngine();
			final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(context));
			server.createContext("/", HttpsStandIn::handle);
			server.setExecutor(Executors.newCachedThreadPool(runnable -> {
				final Thread thread = new Thread(runnable, "HttpsStandIn");
				thread.setDaemon(true);
				return thread;
			}));
			// the dispatcher thread takes the daemon flag of the thread that starts it
			final Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			sServer = server;
		} catch (Exception e) {
			throw new IllegalStateException("HTTPS stand-in cannot start on 127.0.0.1:443", e);
		} finally {
			if (foreign) {
				Security.insertProviderAt(first, 1);
			}
		}
	}

	/** The bodies that clients posted to a path (e.g. "/log/", "/v5.0/me/share"), oldest first. */
	@SuppressWarnings("unchecked")
	public static synchronized List<String> received(String path) {
		final Class<?> home = home();
		if (home != HttpsStandIn.class) {
			return (List<String>) call(home, "received", path);
		}
		final List<String> bodies = RECEIVED.get(path);
		return bodies == null ? new ArrayList<String>() : new ArrayList<String>(bodies);
	}

	/** Forgets every drive item and posted body, as at the server's start. */
	public static synchronized void reset() {
		final Class<?> home = home();
		if (home != HttpsStandIn.class) {
			call(home, "reset");
			return;
		}
		ITEMS.clear();
		CONTENTS.clear();
		RECEIVED.clear();
	}

	private static Class<?> home() {
		try {
			return Class.forName(HttpsStandIn.class.getName(), true, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException e) {
			return HttpsStandIn.class;
		}
	}

	private static Object call(Class<?> home, String method, String... args) {
		try {
			final Class<?>[] types = new Class<?>[args.length];
			Arrays.fill(types, String.class);
			return home.getMethod(method, types).invoke(null, (Object[]) args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			final byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
			final String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
					.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
			final String method = exchange.getRequestMethod();
			final String path = exchange.getRequestURI().getPath();
			final Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
			synchronized (HttpsStandIn.class) {
				if ("POST".equals(method)) {
					if (!RECEIVED.containsKey(path)) {
						RECEIVED.put(path, new ArrayList<String>());
					}
					RECEIVED.get(path).add(new String(body, StandardCharsets.UTF_8));
				}
				if ("apis.live.net".equals(host) && path.startsWith("/v5.0/")) {
					live(exchange, method, exchange.getRequestURI().getRawPath().substring(6).split("/"), params, body);
				} else if ("api.facebook.com".equals(host) && "/method/fql.query".equals(path)) {
					params.putAll(params(new String(body, StandardCharsets.UTF_8)));
					fql(exchange, params);
				} else if ("graph.facebook.com".equals(host) && "GET".equals(method) && path.matches("/\\d+/picture")
						&& Accounts.find(Accounts.FACEBOOK, "uid", path.split("/")[1]) != null) {
					// Sends the PNG bytes in the reply itself. The Graph API answers a request for
					// /<uid>/picture with a redirect to the image by default.
					reply(exchange, 200, "image/png", Pictures.png(Accounts.find(Accounts.FACEBOOK, "uid", path.split("/")[1])));
				} else if ("gate.callevex.com".equals(host) && "GET".equals(method) && "/wlm/config".equals(path)) {
					reply(exchange, 200, Accounts.data().getJSONObject("gate"));
				} else if ("www.crashreports.example".equals(host) && "POST".equals(method) && "/log/".equals(path)) {
					reply(exchange, 200, null, null);
				} else {
					reply(exchange, 404, null, null);
				}
			}
		} catch (JSONException e) {
			reply(exchange, 500, null, null);
		} finally {
			exchange.close();
		}
	}

	/**
	 * Live REST v5.0: the caller is the account of the access_token; "me" or an account's id names a
	 * user, a drive item's id names a folder or file of the caller.
	 */
	private static void live(HttpExchange exchange, String method, String[] raw, Map<String, String> params,
			byte[] body) throws IOException, JSONException {
		final String[] p = new String[raw.length];
		for (int i = 0; i < raw.length; i++) {
			p[i] = URLDecoder.decode(raw[i], "UTF-8");
		}
		final JSONObject file = ITEMS.get(p[0]);
		// a shared read link is read without a token
		if ("GET".equals(method) && p.length == 2 && "content".equals(p[1]) && CONTENTS.containsKey(p[0])) {
			// Sends the file's bytes in this reply. Live REST answers a request for a file's
			// content with a redirect to a download location.
			reply(exchange, 200, "application/octet-stream", CONTENTS.get(p[0]));
			return;
		}
		final String token = params.get("access_token");
		final JSONObject me = Accounts.find(Accounts.LIVE, "access_token", token);
		if (me == null) {
			error(exchange, 401, token == null ? "request_token_missing" : "request_token_invalid",
					token == null ? "The request requires an access token." : "The access token isn't valid.");
			return;
		}
		final String cid = me.getString("id");
		final String root = "folder." + cid;
		final JSONObject user = "me".equals(p[0]) ? me : Accounts.find(Accounts.LIVE, "id", p[0]);
		final boolean mine = file != null && cid.equals(file.getJSONObject("from").getString("id"));
		final StringBuilder route = new StringBuilder(method).append(' ').append("me".equals(p[0]) ? "me" : "{id}");
		for (int i = 1; i < p.length; i++) {
			route.append('/').append("PUT".equals(method) && i == p.length - 1 ? "{name}" : p[i]);
		}
		switch (route.toString()) {
		case "GET me":
		case "GET {id}":
			if (user == null) {
				break;
			}
			final JSONObject profile = new JSONObject(user, new String[] { "id", "first_name", "last_name", "gender",
					"locale", "birth_day", "birth_month", "birth_year" });
			profile.put("name", name(user));
			// Both addresses are the account's one e-mail. The emails object of Live REST can also
			// carry personal and business addresses, which this reply leaves out.
			profile.put("emails", new JSONObject().put("preferred", user.getString("email"))
					.put("account", user.getString("email")));
			reply(exchange, 200, profile);
			return;
		case "GET me/picture":
		case "GET {id}/picture":
			if (user == null) {
				break;
			}
			if ("image".equals(user.optString("picture"))) {
				// Sends the PNG here. Live REST answers a picture request with a redirect to the
				// image, which in this method happens only for the "default" case below.
				reply(exchange, 200, "image/png", Pictures.png(user));
			} else if ("default".equals(user.optString("picture"))) {
				exchange.getResponseHeaders().set("Location", DEFAULT_PICTURE);
				reply(exchange, 302, null, null);
			} else {
				error(exchange, 403, "request_forbidden", "The picture of this user isn't available.");
			}
			return;
		case "GET me/contacts":
			final JSONArray contacts = new JSONArray();
			final JSONArray ids = me.getJSONArray("contacts");
			for (int i = 0; i < ids.length(); i++) {
				final JSONObject account = Accounts.find(Accounts.LIVE, "id", ids.getString(i));
				if (account != null) {
					final JSONObject contact = new JSONObject(account, new String[] { "first_name", "last_name", "gender",
							"birth_day", "birth_month" });
					contact.put("id", "contact." + account.getString("id")).put("user_id", account.getString("id"));
					contact.put("name", name(account)).put("is_favorite", false);
					contact.put("is_friend", account.getJSONArray("contacts").toString().contains('"' + cid + '"'));
					contacts.put(contact);
				}
			}
			reply(exchange, 200, new JSONObject().put("data", contacts));
			return;
		case "GET me/skydrive/files":
			// the filter names plural types: "folders,albums"
			final List<String> filter = Arrays.asList(String.valueOf(params.get("filter")).split(","));
			final JSONArray items = new JSONArray();
			for (JSONObject item : ITEMS.values()) {
				if (root.equals(item.getString("parent_id"))
						&& (params.get("filter") == null || filter.contains(item.getString("type") + "s"))) {
					items.put(item);
				}
			}
			reply(exchange, 200, new JSONObject().put("data", items));
			return;
		case "POST me/skydrive":
			final String folder = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("name");
			if (child(root, folder) != null) {
				error(exchange, 400, "resource_already_exists",
						"The resource couldn't be created because it already exists.");
			} else {
				reply(exchange, 201, item(me, "folder", root, folder));
			}
			return;
		case "PUT me/skydrive/files/{name}":
		case "PUT {id}/files/{name}":
			final String parent = "me".equals(p[0]) ? root : p[0];
			if (!parent.equals(root) && !(mine && file.getString("type").matches("folder|album"))) {
				break;
			}
			final String name = p[p.length - 1];
			final JSONObject uploaded = child(parent, name) != null ? child(parent, name) : item(me, "file", parent, name);
			final String id = uploaded.getString("id");
			uploaded.put("size", body.length).put("source", API + id + "/content").put("updated_time", now());
			CONTENTS.put(id, body);
			reply(exchange, 201, new JSONObject(uploaded, new String[] { "id", "name", "source" }));
			return;
		case "GET {id}/shared_read_link":
			if (!mine || !"file".equals(file.getString("type"))) {
				break;
			}
			// Gives the API URL of the file's content, which the branch at the top of this method
			// serves without a token. Live REST gives a link to a web page that shows the file.
			reply(exchange, 200, new JSONObject().put("link", file.getString("source")));
			return;
		case "POST me/share":
			me.put("mood", new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("message"));
			reply(exchange, 201, new JSONObject().put("message", me.getString("mood")));
			return;
		default:
			error(exchange, 404, "request_url_invalid", "The URL contains the path '" + exchange.getRequestURI().getPath()
					+ "', which isn't supported.");
			return;
		}
		error(exchange, 404, "resource_not_found", "The resource '" + p[0] + "' doesn't exist.");
	}

	/** A new drive item of the owner in the parent folder. */
	private static JSONObject item(JSONObject owner, String type, String parent, String name) throws JSONException {
		final String cid = owner.getString("id");
		final String id = type + '.' + cid + '.' + cid.toUpperCase(Locale.US) + '!' + ++sLastItem;
		final JSONObject item = new JSONObject().put("id", id).put("from", new JSONObject().put("name", name(owner))
				.put("id", cid)).put("name", name).put("parent_id", parent).put("upload_location", API + id + "/files/")
				.put("type", type).put("shared_with", new JSONObject().put("access", "Just me"))
				.put("created_time", now()).put("updated_time", now());
		ITEMS.put(id, item);
		return item;
	}

	/** The item of that name in a folder, or null. */
	private static JSONObject child(String parent, String name) throws JSONException {
		for (JSONObject item : ITEMS.values()) {
			if (parent.equals(item.getString("parent_id")) && name.equals(item.getString("name"))) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The old REST call "fql.query": select <fields> from user where uid in (...), answered with the
	 * Facebook accounts of those uids; an unknown token gets Facebook's error object.
	 */
	private static void fql(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		final Matcher query = FQL_USERS.matcher(String.valueOf(params.get("query")));
		if (Accounts.find(Accounts.FACEBOOK, "access_token", params.get("access_token")) == null) {
			reply(exchange, 200, new JSONObject().put("error_code", 190).put("error_msg", "Invalid OAuth 2.0 Access Token"));
			return;
		}
		// Understands only a select of fields from user by a list of uids. Facebook's FQL also
		// took other tables and clauses, which get error 601 here.
		if (!query.matches()) {
			reply(exchange, 200, new JSONObject().put("error_code", 601).put("error_msg", "Parser error: unsupported query"));
			return;
		}
		final JSONArray rows = new JSONArray();
		final Matcher uids = FQL_VALUE.matcher(query.group(2));
		while (uids.find()) {
			final JSONObject account = Accounts.find(Accounts.FACEBOOK, "uid", uids.group());
			if (account == null) {
				continue;
			}
			final String uid = account.getString("uid");
			final JSONObject row = new JSONObject();
			for (String field : query.group(1).split(",")) {
				field = field.trim();
				if ("name".equals(field)) {
					row.put(field, name(account));
				} else if ("pic_square".equals(field) || "pic_square_with_logo".equals(field)) {
					// Points at the Graph picture path that this server answers. Facebook gave a
					// direct image URL for these fields.
					row.put(field, "https://graph.facebook.com/" + uid + "/picture");
				} else if ("profile_url".equals(field)) {
					row.put(field, "https://www.facebook.com/profile.php?id=" + uid);
				} else if ("is_blocked".equals(field)) {
					row.put(field, false);
				} else if (!"access_token".equals(field)) {
					row.putOpt(field, account.opt(field));
				}
			}
			rows.put(row);
		}
		reply(exchange, 200, rows);
	}

	private static String name(JSONObject account) {
		return account.optString("first_name") + ' ' + account.optString("last_name");
	}

	private static String now() {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/** The parameters of a query string or a form body. */
	private static Map<String, String> params(String encoded) throws UnsupportedEncodingException {
		final Map<String, String> params = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				final int equals = pair.indexOf('=');
				params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
						equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return params;
	}

	/** A Live error object: {"error":{"code":..,"message":..}}. */
	private static void error(HttpExchange exchange, int status, String code, String message)
			throws IOException, JSONException {
		reply(exchange, status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
	}

	private static void reply(HttpExchange exchange, int status, Object json) throws IOException {
		reply(exchange, status, JSON, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		final boolean empty = body == null || body.length == 0;
		exchange.sendResponseHeaders(status, empty ? -1 : body.length);
		if (!empty) {
			exchange.getResponseBody().write(body);
		}
	}
}
