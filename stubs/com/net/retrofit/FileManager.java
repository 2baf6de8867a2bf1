// Replacement: file helpers for patches (MD5, unzip, recursive delete).
package com.net.retrofit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Static helpers used by the patch update. */
public class FileManager {

	/** Lower-case hex MD5 of the file, or "" if it is missing or unreadable. */
	public static String getFileMD5(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					md.update(buf, 0, n);
				}
			} finally {
				in.close();
			}
			return String.format("%032x", new BigInteger(1, md.digest()));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Extracts zipPath into outDir, replacing existing files when overwrite is set. An entry that
	 * would land outside outDir fails the whole call. upgradePath is not used. Returns success.
	 */
	public static boolean unZipFile(String zipPath, String upgradePath, String outDir, boolean overwrite) {
		try {
			File folder = new File(outDir);
			folder.mkdirs();
			String folderPath = folder.getCanonicalPath() + File.separator;
			ZipFile zf = new ZipFile(zipPath);
			try {
				for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
					ZipEntry entry = entries.nextElement();
					File f = new File(folder, entry.getName());
					if (!f.getCanonicalPath().startsWith(folderPath)) {
						return false;
					}
					if (entry.isDirectory()) {
						f.mkdirs();
						continue;
					}
					if (!overwrite && f.exists()) {
						continue;
					}
					f.getParentFile().mkdirs();
					InputStream in = zf.getInputStream(entry);
					OutputStream out = new FileOutputStream(f);
					try {
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
						}
					} finally {
						out.close();
						in.close();
					}
				}
			} finally {
				zf.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Deletes the file, or the folder with everything in it. */
	public static void deleteDirs(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
