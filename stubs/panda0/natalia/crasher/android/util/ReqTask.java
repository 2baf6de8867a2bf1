// Replacement: runs a task on a worker thread and replies on the main looper.
package panda0.natalia.crasher.android.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * doTask runs on a new thread; its result goes to doReplay on the main looper. A throwing doTask
 * replies null; a throwing doReplay is logged.
 */
public class ReqTask {

	public interface Delegate {
		String doTask();

		void doReplay(String result);
	}

	private final Delegate delegate;

	public ReqTask(Delegate delegate) {
		this.delegate = delegate;
	}

	public void execute() {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result;
				try {
					result = delegate.doTask();
				} catch (Throwable e) {
					Log.e("ReqTask", "doTask failed", e);
					result = null;
				}
				final String reply = result;
				main.post(new Runnable() {
					@Override
					public void run() {
						try {
							delegate.doReplay(reply);
						} catch (Throwable e) {
							Log.e("ReqTask", "doReplay failed", e);
						}
					}
				});
			}
		}).start();
	}
}
