/*
 * Unit tests that call these classes directly, with no screen: decryption is given plain JSON, the
 * socket factory makes real connections to the API host and to localhost on port 443, and the
 * MJPEG parser reads a multipart stream built in memory. parser writes one part per pair of
 * strings, a header format that receives the frame length through %d and the bytes written after
 * the frame, and puts the stream in the parser's dataInputStream field.
 */
package com.norsano.webcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.SecureRandom;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.BasicHttpParams;
import org.junit.Test;

/** The parts under the screens: the reply decryption, the TLS socket factory and the MJPEG parser. */
public class RulesTest extends AppHost {

	@Test
	public void aReplyThatDoesNotDecryptThrows() {
		// Plain JSON bytes are no valid ciphertext, so decryption must fail rather than return
		// them.
		assertThrows(Exception.class, () -> AES.decryptString("{\"items\":[]}".getBytes("UTF-8")));
	}

	@Test
	public void socketFactoryRefusesACertificateMadeForAnotherName() throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null key and trust managers give the JVM defaults, so the chain is checked as usual and
		// only the host name can fail.
		ctx.init(null, null, new SecureRandom());
		SSLSocketFactory ssf = new CustomSSLSocketFactory(ctx);
		ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		ssf.connectSocket(null, "api.camfeed.example", 443, null, 0, new BasicHttpParams()).close();
		// localhost reaches the same server, whose certificate names only the API hosts
		try {
			ssf.connectSocket(null, "localhost", 443, null, 0, new BasicHttpParams());
			fail("accepted a certificate made for another name");
		} catch (SSLException expected) {
		}
	}

	static byte[] jpeg(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An all-black RGB image of that size, encoded as JPEG.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	static MjpegStreamParser parser(String... parts) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i += 2) {
			// Each part's frame is 16 (i + 1) by 8 (i + 1) pixels: the first part is 16 by 8, the
			// second, at i = 2, is 48 by 24.
			byte[] frame = jpeg(16 * (i + 1), 8 * (i + 1));
			// Boundary line, content type, the formatted header, then the blank line that ends the
			// headers.
			stream.write(("--frame\r\nContent-Type: image/jpeg\r\n" + String.format(parts[i], frame.length) + "\r\n").getBytes());
			stream.write(frame);
			stream.write(parts[i + 1].getBytes());
		}
		MjpegStreamParser parser = new MjpegStreamParser();
		parser.dataInputStream = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(stream.toByteArray()), 400100));
		return parser;
	}

	@Test
	public void parserReadsFramesWithAndWithoutContentLength() throws IOException {
		// The first part declares its length and the second has no Content-Length line, so its end
		// must be found in the bytes.
		MjpegStreamParser parser = parser("Content-Length: %d\r\n", "\r\n", "", "\r\n");
		Bitmap first = parser.readMjpegFrame();
		Bitmap second = parser.readMjpegFrame();
		assertEquals(16, first.getWidth());
		assertEquals(48, second.getWidth());
		assertEquals(24, second.getHeight());
	}

	@Test
	public void parserStopsOnABadLength() throws IOException {
		// The declared 500000 bytes are more than the whole stream holds, so reading the frame
		// must fail with IOException.
		MjpegStreamParser parser = parser("Content-Length: 500000\r\n", "\r\n");
		assertThrows(IOException.class, parser::readMjpegFrame);
	}
}
