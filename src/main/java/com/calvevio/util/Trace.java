package com.calvevio.util;

import android.util.Log;

public class Trace {
	
	/**
	 * Null messages are dropped silently. Everything is logged under the CALVEVIO tag.
	 */
	public static void i(String msg) {
		if (msg == null) return;
		Log.i("CALVEVIO", msg);
	}
	
	public static void e(String msg) {
		if (msg == null) return;
		Log.e("CALVEVIO", msg);
	}
}
