package com.renneza.microguard.modules.appchecker;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.renneza.microguard.modules.appchecker.detectors.Detector;
import com.renneza.microguard.modules.appchecker.detectors.LollipopDetector;
import com.renneza.microguard.modules.appchecker.detectors.PreLollipopDetector;

/**
 * Polls the foreground app every timeout ms on the main thread. whenAny hears every poll,
 * whenChange only a new foreground app. An unknown app is passed as "null".
 */
public class AppChecker {

    public interface Listener {
        void onForeground(String packageName);
    }

    private static final int DEFAULT_TIMEOUT = 1000;

    private final Detector detector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int timeout = DEFAULT_TIMEOUT;
    private Listener anyListener;
    private Listener changeListener;
    private String lastPackage = null;

    private final Runnable runner = new Runnable() {
        @Override
        public void run() {
            check();
            handler.postDelayed(this, timeout);
        }
    };

    public AppChecker(Context context) {
        detector = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new LollipopDetector(context) : new PreLollipopDetector(context);
    }

    /**
     * Takes effect from the next poll on.
     */
    public AppChecker timeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public AppChecker whenAny(Listener listener) {
        this.anyListener = listener;
        return this;
    }

    public AppChecker whenChange(Listener listener) {
        this.changeListener = listener;
        return this;
    }

    /**
     * (Re)starts polling; the first poll reports the foreground app as a change.
     */
    public void start() {
        stop();
        lastPackage = null;
        handler.post(runner);
    }

    public void stop() {
        handler.removeCallbacks(runner);
    }

    /**
     * Hands the current foreground app to the change listener again.
     */
    public void callPackageListener() {
        if (changeListener != null)
            changeListener.onForeground(String.valueOf(lastPackage));
    }

    private void check() {
        String packageName = detector.getForegroundApp();
        if (packageName != null && !packageName.equals(lastPackage)) {
            lastPackage = packageName;
            if (changeListener != null)
                changeListener.onForeground(packageName);
        }
        if (anyListener != null)
            anyListener.onForeground(String.valueOf(packageName));
    }
}
