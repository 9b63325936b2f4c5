package com.norsano.webcams;

import android.graphics.Bitmap;

/**
 * Receives each decoded frame on the parser's own thread, not the main thread.
 */
public interface MjpegStreamParserListener {
	public void onNextFrame(Bitmap bitmap);
}
