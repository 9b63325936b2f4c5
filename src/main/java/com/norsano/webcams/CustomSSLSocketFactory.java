package com.norsano.webcams;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Hands out the sockets of the given context. The platform factory checks each connected socket
 * with the hostname verifier that the caller sets.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

	public CustomSSLSocketFactory(SSLContext context) {
		super(context.getSocketFactory());
	}
}
