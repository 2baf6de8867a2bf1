/*
 * Keeps one TCP connection alive on a background daemon thread. The thread connects, writes queued
 * byte arrays and reads length-prefixed frames, and it reconnects after any failure until stopped.
 * Callers use send() and receive(), which touch only the two queues and take each queue's lock;
 * only the thread in run() uses the socket and streams. Each frame is an 8-byte big-endian header,
 * an int id and an int body length, followed by the body. The listener hears connect, reconnect
 * and close events.
 */
package com.brilaren.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Deque;
import java.util.LinkedList;

public final class TcpSocketClient implements Runnable {
	
	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;
	
	private Thread thread;
	private boolean running;
	private String host;
	private int port;
	private long connectTimeout;
	private long keepAliveInterval;
	private int reconnectInterval;
	private ISocketEventListener listener;
	private long lastActiveTime; 
 	private long lastReceiveTime;
	private Deque<byte[]> sendQueue;
	private Deque<byte[]> receiveQueue;
	
	/**
	 * Parsing state kept across readFrames() calls, so a header read in one pass can wait for its
	 * body in a later pass.
	 */
	private boolean headerReceived;
	private int packetId;
	private int bodyLength;
	
	
	/**
	 * Eight zero bytes encode a frame with id 0 and body length 0, and readFrames() skips incoming
	 * frames whose id is 0.
	 */
	public static final byte[] HEARTBEAT = new byte[8];
	public static final byte[] EMPTY_BYTES = new byte[0];
	
	public long getLastReceiveTime() {
		return lastReceiveTime;
	}
	
	public void setLastReceiveTime(long lastReceiveTime) {
		this.lastReceiveTime = lastReceiveTime;
	}
	
	public TcpSocketClient(ConnectConfig c, ISocketEventListener listener) {
		sendQueue = new LinkedList<byte[]>();
		receiveQueue = new LinkedList<byte[]>();
		running = true;
		host = c.getAddress();
		port = c.getPort();
		connectTimeout = c.getOverTime();
		keepAliveInterval = c.getKeepTime();
		reconnectInterval = c.getReconnect();
		this.listener = listener;
	}
	
	/**
	 * A second call while a thread exists only logs a message. The timestamps are reset so that
	 * the first keep-alive check counts from now.
	 */
	public synchronized void start() {
		if(this.thread != null) {
			System.err.println("already running");
			return;
		}
		running = true;
		lastActiveTime = System.currentTimeMillis(); 
	 	this.setLastReceiveTime(lastActiveTime);
	 	thread = new Thread(null, this, "TCPSocket", 1024 * 256);
	 	thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Clearing running ends both loops in run(), and the interrupt cuts a sleep short. join()
	 * waits until the socket is closed and CONNECT_CLOSED has fired.
	 */
	public synchronized void stop() {
		if(this.thread == null) {
			System.err.println("already close");
			return;
		}
		running = false;
		thread.interrupt();
		try { 
			thread.join();
		} catch(Exception e) {
		}
		thread = null;
	}
	
	/**
	 * Only queues the bytes, which go out as given, with no header added, on the worker's next
	 * pass. Updating lastActiveTime delays the next heartbeat.
	 */
	public boolean send(byte[] msg) {
		lastActiveTime = System.currentTimeMillis();
		synchronized(sendQueue) {
			sendQueue.addLast(msg);
		}
		return true;
	}
	
	/**
	 * Never returns null: an empty queue yields the shared EMPTY_BYTES, so callers test the
	 * length.
	 */
	public byte[] receive() {
		byte[] msg = null;
		synchronized(receiveQueue) {
			if(receiveQueue.size() > 0) { 
				msg = receiveQueue.removeFirst();
			}
		}
		if(msg != null) {
			return msg;
		}
		return EMPTY_BYTES;
	}
	
	/**
	 * Stores v big-endian; v = 258 becomes the bytes 0, 0, 1, 2.
	 */
	private void writeInt(byte[] b, int offset, int v) {
		b[offset] = (byte) ((v >>> 24) & 0xFF);
		b[offset + 1] = (byte) ((v >>> 16) & 0xFF);
		b[offset + 2] = (byte) ((v >>> 8) & 0xFF);
		b[offset + 3] = (byte) ((v) & 0xFF);
	}
	
	private void writeSendQueue() throws IOException {
		byte[] buf = null;
		for(;;) {
			// The lock is held only while one element is taken, so send() is not blocked during
			// the network write.
			synchronized(sendQueue) {
				if(sendQueue.size() > 0) {
					buf = sendQueue.removeFirst();
				}else {
					break;
				}
			}
			output.write(buf);
			output.flush();
		}
	}
	
	private void flushSendQueue() throws IOException{
		writeSendQueue();
	}
	
	/**
	 * Checks available() so the worker never blocks on a read, and it stops when a whole header or
	 * body is not yet buffered. Each queued frame has its header rebuilt in front of the body: id
	 * 5 with length 3 gives 11 bytes.
	 */
	private void readFrames() throws IOException{
		for(;;) {
			if(input.available() > 0) {
				this.setLastReceiveTime(System.currentTimeMillis());
				if(!headerReceived && input.available() >= 8) {
					packetId = input.readInt();
					bodyLength = input.readInt();
					if(packetId == 0) {
						continue;
					}
					if(bodyLength < 0) {
						throw new IOException("invalid body length: " + bodyLength);
					}
					headerReceived = true;
				}
				if(!headerReceived) {
					break;
				}
				if(input.available() < bodyLength) {
					break;
				}
				byte[] buf = new byte[8 + bodyLength];
				writeInt(buf, 0, packetId);
				writeInt(buf, 4, bodyLength);
				input .read(buf, 8, bodyLength);
				synchronized(receiveQueue) {
					receiveQueue.addLast(buf);
				}
				// Resetting here lets the loop go on to parse a next header that is already
				// buffered.
				headerReceived = false;
			}else {
				break;
			}
		}
	}
	
	@Override
	public void run() {
		try {
			while(running) {
				try {
					InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(host), port);
					socket = new Socket();
					socket.setSendBufferSize(1024 * 64);
					socket.setReceiveBufferSize(1024 * 64);
					socket.setTcpNoDelay(true);
					socket.setSoTimeout((int) connectTimeout);
					socket.connect(addr, (int) connectTimeout);
					output = new DataOutputStream(socket.getOutputStream());
					input = new DataInputStream(socket.getInputStream());
					if(listener != null) {
						listener.onEvents(ISocketEventListener.ConnectState.CONNECT_CONNECTED);
					}
					for(;running;) {
						long cur = System.currentTimeMillis();
						// keep alive
						if(cur - keepAliveInterval > lastActiveTime) {
							lastActiveTime = cur;
							synchronized(sendQueue) {
								sendQueue.addLast(HEARTBEAT);
							}
						}
						flushSendQueue();
						readFrames();
						Thread.sleep(10); 
					}
				}catch(InterruptedException e) {
					e.printStackTrace(System.err);
				}catch(IOException e) {
					e.printStackTrace(System.err);
				}catch(Exception e) {
					e.printStackTrace(System.err);
					lastActiveTime = 0L;
					this.setLastReceiveTime(0L);
				}finally {
					try {
						if(socket != null) {
							socket.close();
						}
					}catch(Exception e) {
						e.printStackTrace(System.err);
					}
					socket = null;
					input = null;
					output = null;
				}
				if(!running) {
					break;
				}
				lastActiveTime = System.currentTimeMillis();
			 	this.setLastReceiveTime(lastActiveTime);
				if(listener != null) {
					listener.onEvents(ISocketEventListener.ConnectState.CONNECT_RECONNECTED);
				}
				Thread.sleep(reconnectInterval);
			}
		}catch(InterruptedException e) {
			e.printStackTrace(System.err);
		}
		if(listener != null) {
			listener.onEvents(ISocketEventListener.ConnectState.CONNECT_CLOSED);
		}
	}
}
