// Replacement: progress callbacks of DownLoadPatch.
package com.net.retrofit;

/** Called on the download thread. */
public interface DownloadListener {

	void onStart();

	void onProgress(long currentLength, long allLength);

	void onFinish(String localPath);

	void onFailure();
}
