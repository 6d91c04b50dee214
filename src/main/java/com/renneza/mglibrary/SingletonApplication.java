/*
 * Installs a CrashHandler as the starting thread's uncaught-exception handler when the process is
 * created.
 */
package com.renneza.mglibrary;

import android.app.Application;

public class SingletonApplication extends Application {
	public boolean isReady = false;

	@Override
	public void onCreate() {
		super.onCreate();

		Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler(this));
	}
}
