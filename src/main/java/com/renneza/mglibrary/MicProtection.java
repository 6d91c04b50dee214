/*
 * Occupies the microphone by starting an AudioRecord at 8000 Hz, mono, 16-bit, whenever the
 * service is started. 30 ms later it checks whether recording really runs. If it does, it sets the
 * "running" preference and tells MicGuard the mic is blocked; if not, the service stops itself.
 * The recorder is static, so all instances of this service share it, and onDestroy stops, releases
 * and clears it.
 */
package com.renneza.mglibrary;

import android.app.IntentService;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

public class MicProtection extends IntentService {
	private static AudioRecord recorder = null;
	private PreferenceStore prefs;

	public MicProtection() {
		super("MicProtection");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		prefs = new PreferenceStore(this);
		startRecorder();
		// START_STICKY asks the system to restart the service if it is killed. Overriding
		// onStartCommand means no intent reaches onHandleIntent.
		return START_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

	}

	private void startRecorder() {
		// getMinBufferSize returns a negative error code for an unsupported format. The
		// AudioRecord constructor then rejects it with IllegalArgumentException, which is handled
		// below.
		int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		try {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			recorder.startRecording();

			// The Handler is bound to the thread running onStartCommand, the main thread, so the
			// state check runs there after 30 ms.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
							prefs.putBoolean("running", true);
							MicGuard.onMicBlocked(MicProtection.this);
						} else {
							stopSelf();
						}
					} catch (NullPointerException errException) {
						errException.printStackTrace();
						stopSelf();
					}
				}
			}, 30);
		} catch (NullPointerException ignored) {

		} catch (IllegalArgumentException ex) {
			Toast.makeText(this, "Buffer: " + getResources().getString(R.string.error_blocking), Toast.LENGTH_LONG).show();
			stopSelf();
		} catch (IllegalStateException ex) {
			Toast.makeText(this, getResources().getString(R.string.need_permissions), Toast.LENGTH_LONG).show();
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// stop() can throw if recording never started. The recorder is released and cleared on
		// every path so the next start creates a new one.
		if (recorder != null) {
			try {
				recorder.stop();
				recorder.release();
				recorder = null;
			} catch (IllegalStateException ex) {
				recorder.release();
				recorder = null;
			} catch (RuntimeException ex) {
				recorder.release();
				recorder = null;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
