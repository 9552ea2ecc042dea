/*
 * Stand-in for the positioning cloud, which cannot be reached from here. It serves only the
 * requests that the SDK makes, computes every answer from the request and from the customers,
 * keys, services, beacons and access points in stubs/cloud-data.json, and keeps analytics assets
 * and their positions in memory.
 *
 * The SDK's addresses are HTTPS and carry the customer in the host name ("box" for the system
 * requests), so the stand-in is reached through the JVM's proxy settings (https.proxyHost /
 * https.proxyPort): its port answers the proxy's CONNECT and carries the bytes on to its HTTPS
 * server, which routes by the Host header. That server's key and certificate, for
 * *.positioning-cloud.example, are made once with the JDK's keytool into KEY_STORE, which a client
 * must trust.
 */
package cloud;

import com.dalrovex.core.data.geo.GeoLatLng;
import com.dalrovex.core.data.measurement.FloorPosition;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStandIn {

	/** Analytics assets by id: the device they describe and the positions they uploaded. */
	public static class Asset {
		public final String osVersion;
		public final String deviceModel;
		public final List<FloorPosition> positions = new ArrayList<FloorPosition>();

		Asset(String osVersion, String deviceModel) {
			this.osVersion = osVersion;
			this.deviceModel = deviceModel;
		}
	}

	public static final File KEY_STORE = new File(System.getProperty("java.io.tmpdir"), "cloud-stand-in.p12");
	public static final String KEY_STORE_PASSWORD = "stand-in";

	private final JSONObject data;
	private final Map<String, Asset> assets = new HashMap<String, Asset>();
	private HttpsServer server;
	private ServerSocket proxy;

	public CloudStandIn(String dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		CloudStandIn standIn = new CloudStandIn(args.length > 1 ? args[1] : "stubs/cloud-data.json");
		System.out.println("Cloud stand-in listening on port " + standIn.start(port) + ", trust store "
				+ KEY_STORE + " (password " + KEY_STORE_PASSWORD + ")");
	}

	/** The stand-in's key and certificate, made on first use. */
	public static synchronized KeyStore keyStore() throws IOException, GeneralSecurityException, InterruptedException {
		if (!KEY_STORE.exists()) {
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "cloud", "-keyalg", "EC", "-dname", "CN=positioning-cloud.example",
					"-ext", "SAN=dns:*.positioning-cloud.example", "-validity", "3650", "-storetype", "PKCS12",
					"-keystore", KEY_STORE.getPath(), "-storepass", KEY_STORE_PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make " + KEY_STORE);
			}
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			store.load(in, KEY_STORE_PASSWORD.toCharArray());
		}
		return store;
	}

	/**
	 * @param port the proxy port to listen on, 0 for any free one
	 * @return the proxy port it listens on
	 */
	public int start(int port) throws IOException, GeneralSecurityException, InterruptedException {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore(), KEY_STORE_PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			try {
				respond(exchange, handle(exchange).toString());
			} catch (Exception ex) {
				respond(exchange, "{\"success\": false, \"message\": " + JSONObject.quote(String.valueOf(ex)) + "}");
			}
		});
		server.start();
		proxy = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
		Thread accepting = new Thread(() -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					new Thread(() -> tunnel(client)).start();
				}
			} catch (IOException closed) {
			}
		});
		accepting.setDaemon(true);
		accepting.start();
		return proxy.getLocalPort();
	}

	public void stop() throws IOException {
		proxy.close();
		server.stop(0);
	}

	/** Answers a proxy's CONNECT, then carries the bytes both ways between the client and the HTTPS server. */
	private void tunnel(Socket client) {
		try {
			// The request line and headers, up to the empty line; the client sends nothing more before the answer.
			StringBuilder head = new StringBuilder();
			InputStream in = client.getInputStream();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					throw new IOException("Closed before the end of the request");
				}
				head.append((char) b);
			}
			if (!head.toString().startsWith("CONNECT ")) {
				client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				client.close();
				return;
			}
			Socket https = new Socket("localhost", server.getAddress().getPort());
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			new Thread(() -> pipe(https, client)).start();
			pipe(client, https);
		} catch (IOException ex) {
			try {
				client.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** Copies until either side closes, then closes both. */
	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException closed) {
		}
		try {
			from.close();
			to.close();
		} catch (IOException ignored) {
		}
	}

	public synchronized Asset getAsset(String assetId) {
		return assets.get(assetId);
	}

	private JSONObject handle(HttpExchange exchange) throws IOException, JSONException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String subdomain = host.substring(0, host.indexOf('.') < 0 ? host.length() : host.indexOf('.'));
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

		if (subdomain.equals("box") && path.equals("/customerExists")) {
			return result(findCustomer(query.get("customerName")) != null);
		}
		JSONObject customer = findCustomer(subdomain);
		JSONObject apiKey = customer == null ? null : findApiKey(customer, query.get("apiKey"));
		if (apiKey == null) {
			return result(false).put("message", "Unknown customer or apiKey");
		}
		switch (path.endsWith("/") ? path.substring(0, path.length() - 1) : path) {
			case "/data/system/getServicesForApiKey":
				return result(true).put("services", apiKey.getJSONArray("services"));
			case "/wps/positioner/getPosition":
				return getPosition(customer, readBody(exchange));
			case "/data/analytics/createAsset":
				return createAsset(readBody(exchange));
			case "/data/analytics/getAsset":
				return result(getAsset(query.get("assetId")) != null);
			case "/data/analytics/addAssetPosition":
				return addAssetPosition(readBody(exchange));
			default:
				return result(false).put("message", "Unknown request " + path);
		}
	}

	/**
	 * The centroid of the known transmitters, each weighted by its signal in milliwatts, on the
	 * floor of the strongest.
	 */
	private JSONObject getPosition(JSONObject customer, JSONObject request) throws JSONException {
		double totalWeight = 0, lat = 0, lng = 0, strongestRssi = Double.NEGATIVE_INFINITY, floor = 0;
		List<JSONObject[]> heard = new ArrayList<JSONObject[]>();
		JSONArray bluetooth = request.optJSONArray("bluetoothScanResults");
		for (int i = 0; bluetooth != null && i < bluetooth.length(); i++) {
			JSONObject id = bluetooth.getJSONObject(i).getJSONObject("id");
			heard.add(new JSONObject[] { bluetooth.getJSONObject(i), findTransmitter(customer.getJSONArray("beacons"),
					id.getString("uuid") + "/" + id.getInt("major") + "/" + id.getInt("minor")) });
		}
		JSONArray wifi = request.optJSONArray("wifiScanResults");
		for (int i = 0; wifi != null && i < wifi.length(); i++) {
			heard.add(new JSONObject[] { wifi.getJSONObject(i),
					findTransmitter(customer.getJSONArray("accessPoints"), wifi.getJSONObject(i).getString("bssid")) });
		}
		for (JSONObject[] scan : heard) {
			if (scan[1] == null) {
				continue;
			}
			double rssi = scan[0].getDouble("rssi");
			double weight = Math.pow(10, rssi / 10);
			totalWeight += weight;
			lat += weight * scan[1].getDouble("lat");
			lng += weight * scan[1].getDouble("lng");
			if (rssi > strongestRssi) {
				strongestRssi = rssi;
				floor = scan[1].getDouble("floor");
			}
		}
		if (totalWeight == 0) {
			return result(false).put("message", "None of the scanned transmitters is known");
		}
		FloorPosition position = new FloorPosition(floor, new GeoLatLng(lat / totalWeight, lng / totalWeight));
		return result(true).put("position", position.toJSONObject());
	}

	private synchronized JSONObject createAsset(JSONObject request) throws JSONException {
		String osVersion = request.getString("osVersion");
		String deviceModel = request.getString("deviceModel");
		String assetId = (deviceModel + "-" + osVersion + "-" + (assets.size() + 1)).replaceAll("[^A-Za-z0-9.-]", "_");
		assets.put(assetId, new Asset(osVersion, deviceModel));
		System.out.println("Created asset " + assetId);
		return result(true).put("id", assetId);
	}

	private synchronized JSONObject addAssetPosition(JSONObject request) throws JSONException {
		Asset asset = assets.get(request.getString("assetId"));
		if (asset == null) {
			return result(false).put("message", "Unknown asset");
		}
		FloorPosition position = new FloorPosition(request.getJSONObject("position"));
		asset.positions.add(position);
		System.out.println("Asset " + request.getString("assetId") + " at floor " + position.floor + ", "
				+ position.position.lat + ", " + position.position.lng);
		return result(true);
	}

	private JSONObject findCustomer(String name) throws JSONException {
		JSONArray customers = data.getJSONArray("customers");
		for (int i = 0; i < customers.length(); i++) {
			if (customers.getJSONObject(i).getString("name").equals(name)) {
				return customers.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject findApiKey(JSONObject customer, String key) throws JSONException {
		JSONArray keys = customer.getJSONArray("apiKeys");
		for (int i = 0; i < keys.length(); i++) {
			if (keys.getJSONObject(i).getString("key").equals(key)) {
				return keys.getJSONObject(i);
			}
		}
		return null;
	}

	/** @param id a bssid, or uuid/major/minor for a beacon */
	private static JSONObject findTransmitter(JSONArray transmitters, String id) throws JSONException {
		for (int i = 0; i < transmitters.length(); i++) {
			JSONObject t = transmitters.getJSONObject(i);
			String tId = t.has("bssid") ? t.getString("bssid") : t.getString("uuid") + "/" + t.getInt("major") + "/" + t.getInt("minor");
			if (tId.equalsIgnoreCase(id)) {
				return t;
			}
		}
		return null;
	}

	private static JSONObject result(boolean success) throws JSONException {
		return new JSONObject().put("success", success);
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
		InputStream in = exchange.getRequestBody();
		return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	private static void respond(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
