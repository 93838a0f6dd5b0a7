/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM and streams it in chunks to a Listener from
 * a background thread. The constructor opens the AudioRecord and records whether that worked, and
 * start refuses to run otherwise. stop halts capture so the reading loop can finish and call
 * onStop, and release frees the device and clears the field. Failures are shown as a toast posted
 * to the main thread and are also printed to standard output.
 */
package com.selrarel.speech_eval_sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Arrays;

public class Recorder {
    private AudioRecord recorder;
    /**
     * False when AudioRecord could not be initialized; start checks it and then does nothing.
     */
    private boolean initSuccess;
    private int bufferSize;
    private Context context;

    @SuppressLint("MissingPermission")
    public Recorder(Context context) {
        this.context = context;
        // Reads 1920 bytes at a time, which at 32 bytes per millisecond is 60 ms of audio; the
        // system buffer is made twice that size, 3840 bytes.
        bufferSize = 1920 * 2 / 2;
        int audioSource = MediaRecorder.AudioSource.DEFAULT;
        int sampleRate = 16000;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize * 2);
        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            toast(context, "麦克风初始化失败，请确保权拥有正确且麦克风未在使用中...");
            System.out.println("麦克风初始化失败，请确保权拥有正确且麦克风未在使用中...");
            return;
        } else {
            initSuccess = true;
        }
    }

    private void toast(Context context, String msg) {
        // Toasts must be shown on the main thread, so the message is posted to a Handler on the
        // main looper and this works from any calling thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }

    public void stop() {
        if (recorder == null) {
            return;
        }
        // Skips a recorder that never initialized, as after a failed constructor.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            return;
        }
        // Halts capture; the thread in start keeps reading until a read returns zero or a negative
        // error code, then calls onStop.
        recorder.stop();
    }

    public void start(Listener listener) {
        if (!initSuccess) {
            toast(context, "麦克风初始化失败");
            System.out.println("麦克风初始化失败");
            return;
        }

        // Recording runs on its own thread. Each chunk is a fresh array of the bytes read, so
        // listeners may keep it. The final read that returns zero or an error delivers nothing
        // before onStop. The thread keeps its own reference, because release clears the field.
        final AudioRecord recorder = this.recorder;
        new Thread(() -> {
            recorder.startRecording();
            listener.onStart();
            int bufferReadResult;
            do {
                byte[] audioData = new byte[bufferSize];
                bufferReadResult = recorder.read(audioData, 0, audioData.length);
                if (bufferReadResult > 0) {
                    listener.getData(Arrays.copyOf(audioData, bufferReadResult));
                }
            } while (bufferReadResult > 0);
            listener.onStop();
        }).start();

    }

    public void release() {
        if (recorder == null) {
            return;
        }
        // Stops first if still recording, then frees the device and nulls the field, so later stop
        // and release calls return at once.
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
            recorder.stop();
        }
        recorder.release();
        recorder = null;
    }

    public interface Listener {
        /**
         * 获取麦克输入的数据
         *
         * @param buffer 数据
         */
        void getData(byte[] buffer);

        void onStart();

        void onStop();
    }
}
