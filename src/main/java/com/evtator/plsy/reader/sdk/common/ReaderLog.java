package com.evtator.plsy.reader.sdk.common;

import android.util.Log;

/**
 * The SDK's debug log; lines go to the Android log.
 */
public class ReaderLog {
	private static final String TAG = "ReaderLog";
	/**
	 * One shared instance; every line goes out at debug level under TAG.
	 */
	private static final ReaderLog mInstance = new ReaderLog();

	public static ReaderLog getInstance() {
		return mInstance;
	}

	public void writeLog(String log) {
		Log.d(TAG, log);
	}
}
