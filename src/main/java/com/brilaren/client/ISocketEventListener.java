package com.brilaren.client;

/**
 * Link events from TcpSocketClient, delivered on its "TCPSocket" thread: CONNECTED after each
 * connect, RECONNECTED after each drop or failed connect, CLOSED once after stop().
 */
public interface ISocketEventListener {
	
	enum ConnectState {
		CONNECT_CONNECTED,
		CONNECT_RECONNECTED,
		CONNECT_CLOSED
	}
	
	void onEvents(ConnectState state);
}
