package com.renneza.microguard.modules.protection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renneza.microguard.TinyDB;
import com.renneza.microguard.activity.settings.Settings;

/**
 * Protection state. The wanted state is the stored key Settings.getSaveKeyProtection(); the
 * recorder holds the microphone while it is on.
 */
public class Protection {

    /**
     * Called when a pause started by startAutoProtection ends.
     */
    public interface Listener {
        void onAutoProtection();
    }

    private final TinyDB tinyDB;
    private final Context context;
    private final Recorder recorder;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoProtection;

    public Protection(Context context, Listener listener) {
        this.context = context;
        this.tinyDB = new TinyDB(context);
        this.recorder = new Recorder(context);
        this.listener = listener;
        this.autoProtection = () -> this.listener.onAutoProtection();
    }

    public static boolean isEnabled(Context context) {
        return new TinyDB(context).getBoolean(Settings.getSaveKeyProtection(), false);
    }

    public boolean isEnabled() {
        return isEnabled(context);
    }

    /**
     * recording true asks whether the recorder really holds the microphone, false for the wanted
     * state.
     */
    public boolean isEnabled(boolean recording) {
        return recording ? recorder.isRecording() : isEnabled();
    }

    /**
     * A pending auto-protection is dropped. Only a successful start stores the wanted state.
     */
    public void start(Recorder.Listener listener) {
        handler.removeCallbacks(autoProtection);
        recorder.start(enabled -> {
            if (enabled)
                tinyDB.putBoolean(Settings.getSaveKeyProtection(), true);
            listener.onFinished(enabled);
        });
    }

    /**
     * Silent is a pause (whitelisted app, screen off, restart) and keeps the wanted state; a
     * stop that is not silent turns protection off.
     */
    public void stop(boolean silent) {
        recorder.stop();
        if (!silent) {
            handler.removeCallbacks(autoProtection);
            tinyDB.putBoolean(Settings.getSaveKeyProtection(), false);
        }
    }

    /**
     * Turns protection off and arms it again after Settings.getAutoProtectionTime; -1 never.
     */
    public void startAutoProtection() {
        stop(false);
        int time = Settings.getAutoProtectionTime(context);
        if (time > 0)
            handler.postDelayed(autoProtection, time);
    }

    public Recorder getRecorder() {
        return recorder;
    }
}
