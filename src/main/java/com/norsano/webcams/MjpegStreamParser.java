/*
 * Reads an MJPEG stream over HTTP and hands each decoded frame to a listener. setSource and
 * setHandlerListener come first. start opens the GET, wraps the body in a buffered DataInputStream
 * and launches a thread that loops on readMjpegFrame. Each frame is read by marking the stream,
 * scanning to the JPEG start marker to measure the header, and resetting. The length then comes
 * from Content-Length, or else from a scan to the end marker, before the frame bytes are read.
 * stop closes the stream, clears the running flag, interrupts the thread and waits up to one
 * second.
 */
package com.norsano.webcams;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class MjpegStreamParser implements Runnable {

	DataInputStream dataInputStream;

	private static final int HEADER_MAX_LENGTH = 100;
	/**
	 * Buffer size and mark limit: one header plus a frame of up to 400,000 bytes, so reset can
	 * always return to the frame start.
	 */
	private static final int FRAME_MAX_LENGTH = 400000 + HEADER_MAX_LENGTH;
	private final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };
	private final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 };
	private int mContentLength = -1;
	private final String CONTENT_LENGTH = "Content-Length";

	private String mjpegUrl;

	MjpegStreamParserListener handlerListener;

	private Thread thread;
	private boolean isRunning = true;

	public MjpegStreamParser() {
	}

	void MjpegStreamParser(){
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()		.permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	void setSource(String url) {
		this.mjpegUrl = url;
	}

	void setHandlerListener(MjpegStreamParserListener listener) {
		this.handlerListener = listener;
	}

	void start() {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpResponse res;
		
		try {
			// Disable caching
			HttpGet httpGet = new HttpGet(mjpegUrl);
			httpGet.setHeader(new BasicHeader("Pragma", "no-cache"));
			httpGet.setHeader(new BasicHeader("Cache-Control", "no-cache"));
			res = httpclient.execute(httpGet);
			// The buffer is as large as the mark limit, so marks set in readMjpegFrame survive the
			// scans.
			dataInputStream = new DataInputStream(
					new BufferedInputStream(res.getEntity().getContent(),
							FRAME_MAX_LENGTH));
		} catch (ClientProtocolException e) {
			Log.v(this.getClass().getName(), "ClientProtocolException e " + e.toString());
			return;
		} catch (IOException e) {
			Log.v(this.getClass().getName(), "IOException e " + e.toString());
			return;
		} catch (Exception e) {
			Log.v(this.getClass().getName(), "Exception e " + e.toString());
			return;
		}

		// The thread starts only if the request succeeded; on any failure start returns and the
		// listener is never called.
		thread = new Thread(this);
		isRunning = true;
		thread.start();
	}

	void stop() {
		try {
			if (dataInputStream != null)
				dataInputStream.close();
		} catch (IOException e) {
			Log.e(this.getClass().getName(), "e " + e.toString());
		}
		// Closing the stream makes a blocking read throw, and the cleared flag then ends the loop.
		isRunning = false;

		if (thread != null) {
			thread.interrupt();
			try {
				thread.join(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void run() {
		while (isRunning) {
			try {
				Bitmap bitmap = readMjpegFrame();
				// Frames BitmapFactory cannot decode come back null and are skipped.
				if (handlerListener != null && bitmap != null) {
					handlerListener.onNextFrame(bitmap);
				}
			} catch (SocketException e) {
				stop();
			} catch (IOException e) {
				stop();
			} catch (Exception e) {
				stop();
			}
		}
	}

	/**
	 * Returns how many bytes were consumed up to and including the sequence, or -1 if it is not
	 * found within FRAME_MAX_LENGTH bytes. For example, 'a', 'b', FF, D8 gives 4.
	 */
	private int getEndOfSeqeunce(byte[] sequence) throws IOException {
		int seqIndex = 0;
		byte c;
		for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
			c = (byte) dataInputStream.readUnsignedByte();
			if (c == sequence[seqIndex]) {
				seqIndex++;
				if (seqIndex == sequence.length)
					return i + 1;
			} else
				seqIndex = 0;
		}
		return -1;
	}

	private int getStartOfSequence(byte[] sequence) throws IOException {
		int end = getEndOfSeqeunce(sequence);
		// Turns the end count into the sequence's starting offset, e.g. 4 - 2 = 2 header bytes.
		return (end < 0) ? (-1) : (end - sequence.length);
	}

	private int parseContentLength(byte[] headerBytes) throws IOException,
	NumberFormatException {
		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
		Properties props = new Properties();
		// Properties treats ':' as a key separator, so a "Content-Length: 1234" line yields the
		// key. A missing key makes parseInt(null) throw NumberFormatException.
		props.load(headerIn);
		return Integer.parseInt(props.getProperty(CONTENT_LENGTH));
	}

	public Bitmap readMjpegFrame() throws IOException {
		dataInputStream.mark(FRAME_MAX_LENGTH);
		int headerLen = getStartOfSequence(SOI_MARKER);
		dataInputStream.reset();
		// A start marker not found gives -1 here, and the array allocation throws, which run
		// catches and stops on.
		byte[] header = new byte[headerLen];
		dataInputStream.readFully(header);
		try {
			mContentLength = parseContentLength(header);
		} catch (NumberFormatException nfe) {
			// No Content-Length header: the frame ends at the JPEG end marker
			mContentLength = getEndOfSeqeunce(EOF_MARKER);
		}
		if (mContentLength < 0 || mContentLength > FRAME_MAX_LENGTH) {
			throw new IOException("Invalid frame length " + mContentLength);
		}
		// Returns to the mark and skips the header. With the end-marker fallback, the length
		// counts from the start marker through the end marker.
		dataInputStream.reset();
		byte[] frameData = new byte[mContentLength];
		dataInputStream.skipBytes(headerLen);
		dataInputStream.readFully(frameData);
		return BitmapFactory.decodeStream(new ByteArrayInputStream(frameData));
	}
}
