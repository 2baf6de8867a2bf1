package com.brilaren.client;

/**
 * Where and how TcpSocketClient connects. Times are in milliseconds: overTime is the connect and
 * socket timeout, keepTime the idle time before a heartbeat, reconnect the pause between tries.
 */
public class ConnectConfig {
	private String address;
	private int port;
	private long overTime = 10000;
	private long keepTime = 30000;
	private int reconnect = 3000;
	
	public ConnectConfig(String address, int port) {
		this.address = address;
		this.port = port;
	}
	
	public String getAddress() {
		return address;
	}
	
	public int getPort() {
		return port;
	}
	
	public long getOverTime() {
		return overTime;
	}
	
	public long getKeepTime() {
		return keepTime;
	}
	
	public int getReconnect() {
		return reconnect;
	}
}
