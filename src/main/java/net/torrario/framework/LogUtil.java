/*
 * Static logging helpers that tag every message with the app name; each one first checks the
 * constant IS_DEBUG, and since it is false none of them logs or shows a toast.
 */
package net.torrario.framework;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class LogUtil {
	private static final String TAG = "[yuridokei]";
	private static final boolean IS_DEBUG = false;
	/*
	 * ログ表示
	 */
	public static void e(String msgError) {
		if (IS_DEBUG) {
			Log.e(TAG, msgError);
		}
	}
	public static void w(String msgWarning) {
		if (IS_DEBUG) {
			Log.w(TAG, msgWarning);
		}
	}
	public static void i(String msgInfo) {
        if (IS_DEBUG) {
			Log.i(TAG, msgInfo);
		}
	}
	public static void d(String msgDebug) {
		if (IS_DEBUG) {
			Log.d(TAG, msgDebug);
		}
	}
	public static void v(String msgVerbose) {
		if (IS_DEBUG) {
			// Verbose lines carry the calling thread's name, which tells UI callbacks apart from
			// other threads.
			Log.v(TAG, "[" + Thread.currentThread().getName() + "] " + msgVerbose);
		}
	}
	public static void methodStart(String simpleName, String methodName) {
		if (IS_DEBUG) {
			// Method entry and exit markers use error level.
			Log.e(TAG, simpleName +"#" + methodName + " start---------");
		}
	}
	public static void methodEnd(String simpleName, String methodName) {
		if (IS_DEBUG) {
			Log.e(TAG, simpleName +"#" + methodName + " end---------");
		}
	}
	public static void toast(Context context, String simpleName, String methodName) {
		if (IS_DEBUG) {
			Toast.makeText(context, simpleName + "#" + methodName,
					Toast.LENGTH_LONG).show();
		}
	}
}
