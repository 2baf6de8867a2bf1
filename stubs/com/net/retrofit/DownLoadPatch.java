// Replacement: downloads patch files over HTTP.
package com.net.retrofit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each downloadFile runs on its own thread and saves destDir/<last URL segment>, written to a
 * temp file and renamed when complete. Relative URLs resolve against the base URL.
 */
public class DownLoadPatch {

	private final String baseUrl;

	public DownLoadPatch(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void downloadFile(final String url, final String destDir, final DownloadListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(url, destDir, listener);
			}
		}).start();
	}

	private void download(String url, String destDir, DownloadListener listener) {
		File temp = null;
		HttpURLConnection conn = null;
		try {
			URL u = new URL(new URL(baseUrl), url);
			String path = u.getPath();
			File dest = new File(destDir, path.substring(path.lastIndexOf('/') + 1));
			conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				listener.onFailure();
				return;
			}
			listener.onStart();
			long total = conn.getContentLengthLong();
			dest.getParentFile().mkdirs();
			temp = new File(dest.getPath() + ".tmp");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					listener.onProgress(done, total);
				}
			} finally {
				out.close();
				in.close();
			}
			dest.delete();
			if (!temp.renameTo(dest)) {
				throw new java.io.IOException("rename failed: " + dest);
			}
			listener.onFinish(dest.getPath());
		} catch (Exception e) {
			if (temp != null) {
				temp.delete();
			}
			listener.onFailure();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
