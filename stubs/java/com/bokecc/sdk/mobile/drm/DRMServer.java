/*
 * Stand-in for the video SDK's local DRM proxy, which no registry serves. It decrypts nothing: it
 * only takes a free loopback port while started, so that the code that starts it can run.
 */
package com.bokecc.sdk.mobile.drm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class DRMServer {
	private ServerSocket socket;

	public void start() {
		try {
			socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			socket = null;
		}
	}

	public int getPort() {
		return socket == null ? 0 : socket.getLocalPort();
	}

	public void stop() {
		try {
			if (socket != null) socket.close();
		} catch (IOException ignored) {
		}
		socket = null;
	}
}
