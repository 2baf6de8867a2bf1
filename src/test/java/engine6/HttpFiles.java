package engine6;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import testsupport.Scripts;

/** Loopback HTTP files for the download tests, zips made in memory, and the script side of a download. */
public final class HttpFiles {

	/** Serves the given paths on 127.0.0.1 at a free port; any other path answers 404. */
	public static HttpServer serve(Map<String, byte[]> files) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			byte[] body = files.get(ex.getRequestURI().getPath());
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
			ex.close();
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** A zip of name, content, name, content, ... */
	public static byte[] zip(Object... entries) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bo)) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes() : (byte[]) entries[i + 1]);
			}
		}
		return bo.toByteArray();
	}

	/**
	 * Script code: open the downloader, poll its size into local 0 and global Size, download the
	 * whole body and poll until it has arrived. A frame passes after the last byte, so that the
	 * content is set.
	 */
	public static void download(Scripts.Routine r, String url) {
		r.pushStr(url).builtin(-1193393981, 1).pop().waitFrame();
		int size = r.pc();
		r.waitFrame().builtin(-1454060139, 0).op(22, 0).op(5, 0).pushInt(-2).op(19, 7).raw(15, size);
		r.setGlobal("Size", () -> r.op(5, 0));
		r.waitFrame().pushInt(0).op(5, 0).builtin(2039140923, 2).pop();
		int received = r.pc();
		r.waitFrame().builtin(378410111, 0).op(5, 0).op(19, 6).raw(15, received);
		r.waitFrame();
	}
}
