// Stands in for the app's media server (media.camfeed.example, plain HTTP): JPEG thumbnails,
// snapshots, history images and app icons drawn on the fly, MJPEG streams, a placeholder for the
// MPEG URL, and PTZ command URLs whose hits are recorded and listed at /hits.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

class Media {
	/** Paths of the PTZ commands received, in order. */
	static final List<String> hits = new CopyOnWriteArrayList<>();
	/** Images go out as application/octet-stream so that URL.getContent() yields an InputStream. */
	static final String BYTES = "application/octet-stream";

	static void handle(HttpExchange x) throws IOException {
		try {
			boolean found;
			try {
				found = serve(x, x.getRequestURI().getPath());
			} catch (RuntimeException e) { // a path of the wrong shape
				found = false;
			}
			if (!found) StubServer.send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} finally {
			x.close();
		}
	}

	static boolean serve(HttpExchange x, String path) throws IOException {
		String[] p = path.split("/");
		if (path.equals("/hits")) return text(x, hits.isEmpty() ? "" : String.join("\n", hits) + "\n");
		if (p[1].equals("icon")) {
			JSONObject a = Api.find(Api.apps, number(p[2]));
			return a != null && StubServer.send(x, 200, BYTES, jpeg(96, 96, color(a.optInt("id") + 5, 0), a.optString("name").substring(0, 1)));
		}
		JSONObject c = Api.find(Api.cameras, number(p[2]));
		if (c == null) return false;
		int id = c.optInt("id");
		switch (p[1]) {
			case "thumb": return StubServer.send(x, 200, BYTES, jpeg(160, 120, color(id, 0), "#" + id));
			case "jpeg": return StubServer.send(x, 200, BYTES, jpeg(320, 240, color(id, 0), c.optString("name")));
			case "history":
				int hour = number(p[3]);
				return has(c.optJSONArray("history"), hour) && StubServer.send(x, 200, BYTES, jpeg(160, 120, color(id, hour), String.format("%02d:00", hour)));
			case "mjpeg": return !c.isNull("url_mjpeg") && stream(x, id);
			case "mpeg": return !c.isNull("url_mpeg") && StubServer.send(x, 200, "video/mpeg", new byte[] {0, 0, 1, (byte) 0xBA, 0x44, 0, 4, 0, 4, 1});
			case "ptz":
				if (p.length != 4 || !has(c.optJSONArray("ptz"), p[3])) return false;
				hits.add(path);
				return text(x, "OK");
			default: return false;
		}
	}

	static boolean text(HttpExchange x, String s) throws IOException {
		return StubServer.send(x, 200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	/** "7" or "7.jpg" to 7. */
	static int number(String s) {
		return Integer.parseInt(s.endsWith(".jpg") ? s.substring(0, s.length() - 4) : s);
	}

	static boolean has(JSONArray a, Object v) {
		for (int i = 0; a != null && i < a.length(); i++) if (String.valueOf(a.opt(i)).equals(String.valueOf(v))) return true;
		return false;
	}

	static Color color(int id, int shade) {
		return Color.getHSBColor(id * 0.13f + shade / 24f, 0.6f, 0.8f);
	}

	static byte[] jpeg(int w, int h, Color background, String text) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 6));
		g.drawString(text, Math.max(2, (w - g.getFontMetrics().stringWidth(text)) / 2), (h + g.getFontMetrics().getAscent()) / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Numbered frames, about 5 a second, until the client goes away. "Connection: close" lets a
	 * client close the endless body without first reading it to the end, as it would for a reusable
	 * connection.
	 */
	static boolean stream(HttpExchange x, int id) throws IOException {
		x.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
		x.getResponseHeaders().set("Connection", "close");
		x.sendResponseHeaders(200, 0);
		try (OutputStream out = x.getResponseBody()) {
			for (int n = 1; ; n++) {
				byte[] frame = jpeg(320, 240, color(id, 0), "" + n);
				out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(frame);
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(200);
			}
		} catch (IOException | InterruptedException e) {
			return true; // the client disconnected
		}
	}
}
