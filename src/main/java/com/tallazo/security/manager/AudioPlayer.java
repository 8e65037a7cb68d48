/*
 * Captures microphone audio as 16-bit mono PCM on a worker thread and passes each filled block to
 * an AudioDataListener. start and stop are synchronized, and start always stops an earlier capture
 * first, so at most one capture thread exists. The volatile running flag ends the read loop, and
 * stop waits up to a second for the thread. The recorder is created, used and released entirely
 * inside capture on that thread.
 */
package com.tallazo.security.manager;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Microphone capture for talk: 16-bit mono PCM read on its own thread and handed to the listener
 * in blocks. The caller checks the RECORD_AUDIO permission first.
 */
public class AudioPlayer {
    private static final String TAG = "AudioPlayer";

    public interface AudioDataListener {
        /** On the capture thread; data holds size valid bytes. */
        void onAudioData(byte[] data, int size);

        /** An AudioRecord error code (or -1 when the recorder could not start). */
        void onError(int errorCode);
    }

    private Thread captureThread = null;
    /**
     * Volatile so the capture thread sees the false written by stop without taking the lock.
     */
    private volatile boolean running = false;

    /**
     * Starts capturing (a running capture is stopped first).
     *
     * @param bufferSize bytes per block handed to the listener
     */
    public synchronized void start(int sampleRate, int bufferSize, AudioDataListener listener) {
        stop();
        running = true;
        captureThread = new Thread(() -> capture(sampleRate, bufferSize, listener), TAG);
        captureThread.start();
    }

    public synchronized void stop() {
        running = false;
        if (captureThread != null) {
            captureThread.interrupt();
            try {
                // The wait is capped at one second; if the thread has not ended by then, stop
                // returns anyway and forgets it.
                captureThread.join(1000L);
            } catch (InterruptedException ignored) {
                // Restores the caller's interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            captureThread = null;
        }
    }

    private void capture(int sampleRate, int bufferSize, AudioDataListener listener) {
        int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder;
        try {
            // The recorder buffer is at least two blocks: a bufferSize of 640 asks for 1280 bytes
            // unless getMinBufferSize returns more.
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minSize, bufferSize * 2));
        } catch (RuntimeException e) {
            Log.e(TAG, "AudioRecord not available", e);
            listener.onError(-1);
            return;
        }
        try {
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                listener.onError(-1);
                return;
            }
            recorder.startRecording();
            // One buffer is reused for every block, so the listener has to use or copy the data
            // before it returns.
            byte[] buffer = new byte[bufferSize];
            while (running) {
                int read = recorder.read(buffer, 0, buffer.length);
                // A negative count is an AudioRecord error code; it goes to the listener and ends
                // the loop.
                if (read < 0) {
                    listener.onError(read);
                    break;
                }
                if (read > 0) {
                    listener.onAudioData(buffer, read);
                } else {
                    // No bytes yet: wait briefly; an interrupt from stop ends the loop here.
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "Audio capture failed", e);
            listener.onError(-1);
        } finally {
            // Release runs on every path once the recorder exists, including the early return on a
            // bad state.
            recorder.release();
        }
    }
}
