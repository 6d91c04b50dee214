package com.renneza.microguard.modules.protection;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.renneza.microguard.activity.settings.Settings;

/**
 * Holds the microphone with an AudioRecord that records but is never read, so no other app can
 * record while it runs.
 */
public class Recorder {

    public interface Listener {
        void onFinished(boolean enabled);
    }

    private static final int SAMPLE_RATE = 8000;
    /**
     * The audio source for each protection mode (Settings.getProtectionMode); an unknown mode
     * uses the first.
     */
    private static final int[] SOURCES = {MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.VOICE_RECOGNITION};

    private final Context context;
    private final AudioManager audioManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioRecord audioRecord;

    public Recorder(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The result comes 30 ms after the start, once the recording state has settled; a recorder
     * that is not recording by then is released.
     */
    public void start(Listener listener) {
        if (isRecording()) {
            listener.onFinished(true);
            return;
        }
        release();
        try {
            int mode = Settings.getProtectionMode(context);
            int source = mode >= 0 && mode < SOURCES.length ? SOURCES[mode] : SOURCES[0];
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
        } catch (Exception e) {
            release();
            listener.onFinished(false);
            return;
        }
        handler.postDelayed(() -> {
            boolean recording = isRecording();
            if (!recording)
                release();
            listener.onFinished(recording);
        }, 30);
    }

    public void stop() {
        release();
    }

    public boolean isRecording() {
        try {
            return audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A phone or VoIP call puts the audio system into a call mode.
     */
    public boolean isCallActive() {
        int mode = audioManager.getMode();
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    private void release() {
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception ignored) {
            }
            audioRecord.release();
            audioRecord = null;
        }
    }
}
