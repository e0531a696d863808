/*
 * Logs each uncaught throwable's message, then passes it to the default handler captured when this
 * instance was created.
 */
package com.zennotec.utils;

import android.util.Log;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.i("weibo_android",String.valueOf(ex.getMessage()));
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
		
	}

}
