/*
 * Wraps a blocking TCP connection, opened at once by the constructor, whose failures propagate
 * unchecked. close() nulls every field, after which the getters return null.
 */
package engine6.adapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class AdaSocket {

	public Socket socket;

	public DataInputStream input;

	public DataOutputStream output;

	public AdaSocket(String ip, int port) {
		try {
			socket = new Socket(InetAddress.getByName(ip), port);
			socket.setSendBufferSize(16 * 1024);
			socket.setReceiveBufferSize(32 * 1024);
			// Disables Nagle's algorithm, so small writes go out at once instead of being held
			// back to combine.
			socket.setTcpNoDelay(true);
			output = new DataOutputStream(socket.getOutputStream());
			input = new DataInputStream(socket.getInputStream());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * If socket.close throws, the error is swallowed and the fields keep their values.
	 */
	public void close() {
		try {
			socket.close();
			output = null;
			input = null;
			socket = null;
		} catch (Exception e) {}
	}

	public DataInputStream getInputStream() {
		return input;
	}

	public DataOutputStream getOutputStream() {
		return output;
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
