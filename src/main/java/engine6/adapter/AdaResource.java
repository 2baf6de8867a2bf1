/*
 * Reads and writes files under a per-app base directory on external storage, and reads assets
 * bundled with the app. initialize() must run first: it sets context and baseDirectory, and the
 * other methods join paths to baseDirectory by plain string concatenation. When updating is
 * enabled, resource lookups check the "update/" folder before the assets. unzipFile extracts an
 * archive under the base directory and rejects entries that would land outside the target folder.
 */
package engine6.adapter;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AdaResource {

	/**
	 * When true, files under update/ take precedence over assets of the same path.
	 */
	public static boolean updateEnabled;

	/**
	 * Ends with "/", so the relative paths passed to the methods must not start with one.
	 */
	public static String baseDirectory;

	public static Context context;

	/**
	 * Creates the missing parent folders but not the file, e.g. ("/x", "a/b/c.png") makes /x/a/b
	 * and returns /x/a/b/c.png.
	 */
	public static File resolveFile(String dirPath, String filePath) {
		String[] names = filePath.split("/");
		File dir = new File(dirPath);
		if (names.length > 1) for (int i = 0; i < names.length - 1; i++) dir = new File(dir, names[i]);
		if (!dir.exists()) dir.mkdirs();
		return new File(dir, names[names.length - 1]);
	}

	/**
	 * Deletes the base folder itself, then makes it and update/ again.
	 */
	public static void clearBaseDirectory() {
		deleteTree(new File(baseDirectory));
		new File(baseDirectory).mkdirs();
		new File(baseDirectory + "update").mkdirs();
	}

	/**
	 * Children go first because File.delete fails on a folder that is not empty; listFiles gives
	 * null for plain files, which ends the recursion.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) deleteTree(child);
		file.delete();
	}

	public static void deleteFile(String filePath) {
		new File(baseDirectory + filePath).delete();
	}

	public static boolean fileIsExist(String filePath) {
		return new File(baseDirectory + filePath).exists();
	}

	public static String getBaseDirectory() {
		return baseDirectory;
	}

	/**
	 * Returns null on failure; the caller must close the stream.
	 */
	public static InputStream getFileContent(String filePath) {
		try {
			return new FileInputStream(baseDirectory + filePath);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return null;
		}
	}

	/**
	 * Measures the external storage root, not baseDirectory; the long cast keeps the product from
	 * overflowing int.
	 */
	public static long getFreeSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return (long) stat.getBlockSize() * stat.getAvailableBlocks();
	}

	/**
	 * Returns null when the resource is found in neither place.
	 */
	public static InputStream getResourceContent(String resourcePath) {
		if (updateEnabled) {
			String filePath = "update/" + resourcePath;
			if (fileIsExist(filePath)) return getFileContent(filePath);
		}
		try {
			return context.getAssets().open(resourcePath);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The folder name comes from the string resource "app_name_en"; apps targeting SDK below 23
	 * use a folder at the external storage root, others the app's own external files folder.
	 */
	public static void initialize(final Context context) {
		AdaResource.context = context;
		String appName = context.getString(context.getResources().getIdentifier("app_name_en", "string", context.getPackageName()));
		if (context.getApplicationInfo().targetSdkVersion < 23) {
			baseDirectory = Environment.getExternalStorageDirectory() + "/" + appName + "/";
		} else {
			baseDirectory = context.getExternalFilesDir(appName).getAbsolutePath() + "/";
		}

		new File(baseDirectory).mkdirs();
		new File(baseDirectory + "update").mkdirs();
	}

	public static boolean resourceIsExist(String resourcePath) {
		if (updateEnabled && fileIsExist("update/" + resourcePath)) return true;
		try {
			// Opening and closing the asset is the existence test.
			context.getAssets().open(resourcePath).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Truncates unless append is set; errors are printed and swallowed, and parent folders are not
	 * created.
	 */
	public static void setFileContent(String filePath, byte[] content, boolean append) {
		try {
			FileOutputStream s = new FileOutputStream(baseDirectory + filePath, append);
			s.write(content);
			s.close();
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Skips existing files unless override is set; any failure is rethrown unchecked.
	 */
	public static void unzipFile(String filePath, String directory, boolean override) {
		try {
			File file = new File(baseDirectory + filePath);
			if (!file.exists()) throw new RuntimeException("Cann't found file " + filePath);
			File folder = new File(baseDirectory + directory);
			if (!folder.exists()) folder.mkdir();
			if (!folder.isDirectory() || !folder.canWrite()) throw new RuntimeException("Invalid directory " + directory);

			// The trailing separator keeps a sibling such as "out2" from passing the prefix check
			// for "out".
			String folderPath = folder.getCanonicalPath() + File.separator;
			ZipFile zf = new ZipFile(file);
			for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry entry = ((ZipEntry) entries.nextElement());
				if (entry.isDirectory()) continue;
				// Entries such as "../x" resolve outside the folder and stop the extraction.
				if (!new File(folder, entry.getName()).getCanonicalPath().startsWith(folderPath)) {
					zf.close();
					throw new RuntimeException("Invalid entry " + entry.getName());
				}
				File f = resolveFile(folder.getAbsolutePath(), entry.getName());
				if (override || !f.exists()) {
					BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(f));

					BufferedInputStream is = new BufferedInputStream(zf.getInputStream(entry));
					int count;

					byte data[] = new byte[1024];
					while ((count = is.read(data, 0, 1024)) != -1) {
						dest.write(data, 0, count);
					}
					is.close();

					dest.close();
				}
			}
			zf.close();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static void useUpdate(boolean enabled) {
		updateEnabled = enabled;
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable leaves as-is; the return type only
		// lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

}
