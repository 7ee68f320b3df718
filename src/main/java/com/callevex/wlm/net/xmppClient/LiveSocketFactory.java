package com.callevex.wlm.net.xmppClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

/**
 * Opens the plain TCP socket of an XMPP connection. Smack negotiates TLS over it itself
 * (STARTTLS), so no SSL socket is made here. A host that does not resolve throws
 * UnknownHostException, which XmppService takes as a sign to go back to the default host.
 */
public class LiveSocketFactory extends SocketFactory {

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return new Socket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException,
			UnknownHostException {
		return new Socket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return new Socket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return new Socket(address, port, localAddress, localPort);
	}
}
