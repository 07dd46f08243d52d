/*
 * Writes error and verbose lines to Android's log under one tag.
 */
package f.x.tools;

import android.util.Log;

public class DBLog {
	private static final String TAG = "DBLog";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}
}
