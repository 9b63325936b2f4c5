// Stands in for the app's backend API (cameras.php, camera.php, map-cameras.php, apps.php on
// api.camfeed.example, api.camview.example and api.webcams.example): answers are computed from
// the request and the data file, and every reply is AES/GCM-encrypted JSON (see AES.java).
package stubserver;

import com.norsano.webcams.AES;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

class Api {
	static final List<JSONObject> cameras = new ArrayList<>(), apps = new ArrayList<>();
	/** Camera id to the device_uids that like it; added to each camera's base likes. */
	static final Map<Integer, Set<String>> fans = new ConcurrentHashMap<>();
	static final SecureRandom random = new SecureRandom();

	static void load(String path) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		for (int i = 0; i < data.getJSONArray("cameras").length(); i++) cameras.add(data.getJSONArray("cameras").getJSONObject(i));
		for (int i = 0; i < data.getJSONArray("apps").length(); i++) apps.add(data.getJSONArray("apps").getJSONObject(i));
	}

	static JSONObject find(List<JSONObject> list, int id) {
		for (JSONObject o : list) if (o.optInt("id") == id) return o;
		return null;
	}

	static void handle(HttpExchange x) throws IOException {
		int code = 200;
		JSONObject reply;
		try {
			Map<String, String> q = StubServer.query(x);
			switch (x.getRequestURI().getPath()) {
				case "/cameras/cameras.php": reply = list(q); break;
				case "/cameras/camera.php": reply = camera(q); break;
				case "/cameras/map-cameras.php": reply = map(q); break;
				case "/apps/apps.php": reply = apps(q); break;
				default: reply = null;
			}
			if (reply == null) { code = 404; reply = new JSONObject().put("error", "not found"); }
		} catch (Exception e) {
			code = 400;
			reply = new JSONObject(Collections.singletonMap("error", String.valueOf(e)));
		}
		try {
			StubServer.send(x, code, "application/octet-stream", encrypt(reply.toString()));
		} catch (Exception e) {
			x.sendResponseHeaders(500, -1);
		} finally {
			x.close();
		}
	}

	/** IV (12 random bytes), then the ciphertext with its 128-bit tag: what AES.decryptString reads. */
	static byte[] encrypt(String json) throws Exception {
		byte[] iv = new byte[12];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES.KEY.getBytes("UTF-8"), "AES"), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, 12 + sealed.length);
		System.arraycopy(sealed, 0, out, 12, sealed.length);
		return out;
	}

	static boolean protocolOk(JSONObject c, Map<String, String> q) {
		String p = q.get("protocol");
		return p == null || Arrays.asList(p.split("\\s*,\\s*")).contains(c.optString("protocol"));
	}

	static boolean idOk(JSONObject c, Map<String, String> q, String key) {
		return q.get(key) == null || Integer.parseInt(q.get(key)) == c.optInt(key);
	}

	static boolean isPtz(JSONObject c) {
		return c.optJSONArray("ptz") != null && c.optJSONArray("ptz").length() > 0;
	}

	static boolean liked(JSONObject c, String uid) {
		return fans.getOrDefault(c.optInt("id"), Collections.emptySet()).contains(uid);
	}

	static int likes(JSONObject c) {
		return c.optInt("likes") + fans.getOrDefault(c.optInt("id"), Collections.emptySet()).size();
	}

	static String media(String path) {
		return StubServer.media + path;
	}

	static JSONObject list(Map<String, String> q) throws Exception {
		String search = q.getOrDefault("search", "").toLowerCase(Locale.ROOT), uid = q.get("device_uid");
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject c : cameras) {
			String text = String.join("\n", c.optString("name"), c.optString("city"), c.optString("country"), c.optString("category"));
			if (protocolOk(c, q) && idOk(c, q, "country_id") && idOk(c, q, "category_id") && (!q.containsKey("ptz") || isPtz(c))
					&& (uid == null || liked(c, uid)) && text.toLowerCase(Locale.ROOT).contains(search)) found.add(c);
		}
		if (q.containsKey("random")) Collections.shuffle(found, random);
		int pos = Math.min(found.size(), Math.max(0, Integer.parseInt(q.getOrDefault("pos", "0"))));
		int len = Math.max(0, Integer.parseInt(q.getOrDefault("len", "" + found.size())));
		JSONArray items = new JSONArray();
		for (JSONObject c : found.subList(pos, Math.min(found.size(), pos + len)))
			items.put(new JSONObject().put("id", c.optInt("id")).put("country", c.optString("country")).put("city", c.optString("city"))
					.put("likes", likes(c)).put("thumbnail", media("/thumb/" + c.optInt("id") + ".jpg")));
		return new JSONObject().put("items", items);
	}

	static JSONObject camera(Map<String, String> q) throws Exception {
		JSONObject c = find(cameras, Integer.parseInt(q.get("id")));
		if (c == null) return null;
		int id = c.optInt("id");
		String uid = q.getOrDefault("device_uid", "");
		if (q.containsKey("like")) {
			Set<String> set = fans.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
			if (!set.remove(uid)) set.add(uid);
		}
		JSONObject r = new JSONObject().put("name", c.optString("name")).put("url_jpeg", media("/jpeg/" + id + ".jpg"))
				.put("url_mjpeg", c.isNull("url_mjpeg") ? JSONObject.NULL : media(c.optString("url_mjpeg")))
				.put("url_mpeg", c.isNull("url_mpeg") ? JSONObject.NULL : media(c.optString("url_mpeg")))
				.put("likes", likes(c)).put("is_like", liked(c, uid) ? 1 : 0).put("country", c.optString("country"))
				.put("city", c.optString("city")).put("category", c.optString("category"))
				.put("latitude", c.optDouble("latitude")).put("longitude", c.optDouble("longitude")).put("is_ptz", isPtz(c) ? 1 : 0);
		JSONArray ptz = c.optJSONArray("ptz"), history = c.optJSONArray("history");
		for (int i = 0; ptz != null && i < ptz.length(); i++) r.put(ptz.optString(i), media("/ptz/" + id + "/" + ptz.optString(i)));
		for (int i = 0; history != null && i < history.length(); i++)
			r.put("history_utc_" + history.optInt(i), media("/history/" + id + "/" + history.optInt(i) + ".jpg"));
		return r;
	}

	/**
	 * The cameras in the box, in Web Mercator pixels at the zoom (world 256 * 2^zoom wide). Groups
	 * grow greedily: a camera closer than marker_size to any member joins the group.
	 */
	static JSONObject map(Map<String, String> q) throws Exception {
		double world = 256 * Math.pow(2, Double.parseDouble(q.get("zoom"))), size = Double.parseDouble(q.get("marker_size"));
		double lat1 = Double.parseDouble(q.get("latitude_from")), lon1 = Double.parseDouble(q.get("longitude_from"));
		double lat2 = Double.parseDouble(q.get("latitude_to")), lon2 = Double.parseDouble(q.get("longitude_to"));
		List<JSONObject> in = new ArrayList<>();
		List<double[]> px = new ArrayList<>();
		for (JSONObject c : cameras) {
			double lat = c.optDouble("latitude"), lon = c.optDouble("longitude");
			boolean lonOk = lon1 <= lon2 ? lon >= lon1 && lon <= lon2 : lon >= lon1 || lon <= lon2; // box across 180 degrees
			if (!protocolOk(c, q) || !lonOk || lat < Math.min(lat1, lat2) || lat > Math.max(lat1, lat2)) continue;
			double sin = Math.sin(Math.toRadians(lat));
			in.add(c);
			px.add(new double[] {(lon + 180) / 360 * world, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world});
		}
		JSONArray items = new JSONArray(), markers = new JSONArray();
		boolean[] used = new boolean[in.size()];
		for (int i = 0; i < in.size(); i++) {
			if (used[i]) continue;
			used[i] = true;
			List<Integer> group = new ArrayList<>(Collections.singletonList(i));
			for (int k = 0; k < group.size(); k++)
				for (int j = 0; j < in.size(); j++) {
					double[] a = px.get(group.get(k)), b = px.get(j);
					if (!used[j] && Math.hypot(a[0] - b[0], a[1] - b[1]) < size) { used[j] = true; group.add(j); }
				}
			JSONObject c = in.get(i);
			if (group.size() == 1) {
				items.put(new JSONObject().put("id", c.optInt("id")).put("name", c.optString("name")).put("country", c.optString("country"))
						.put("city", c.optString("city")).put("latitude", c.optDouble("latitude")).put("longitude", c.optDouble("longitude"))
						.put("thumbnail", media("/thumb/" + c.optInt("id") + ".jpg")));
				continue;
			}
			double lat = 0, lon = 0;
			for (int g : group) { lat += in.get(g).optDouble("latitude"); lon += in.get(g).optDouble("longitude"); }
			markers.put(new JSONObject().put("count", group.size()).put("latitude", lat / group.size()).put("longitude", lon / group.size()));
		}
		return new JSONObject().put("items", items).put("marker_items", markers);
	}

	static JSONObject apps(Map<String, String> q) throws Exception {
		JSONArray items = new JSONArray();
		for (JSONObject a : apps)
			if (q.get("os") == null || q.get("os").equals(a.optString("os")))
				items.put(new JSONObject(a.toString()).put("icon", media("/icon/" + a.optInt("id") + ".jpg")));
		return new JSONObject().put("items", items);
	}
}
