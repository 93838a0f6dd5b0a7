// Stands in for ByteDance's speech engine SDK, which no registry here serves; the real one works with a remote
// speech service. This one records the microphone for "asr" and plays the steps of a synthesis for "tts", but
// recognises no words and makes no sound: its "asr" results, a partial one after each whole second of audio and a
// final one on sync stop, give the duration recorded so far and an empty text. Messages reach the listener in order
// from the engine's own thread, and none after destroyEngine.
package com.bytedance.speech.speechengine;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeechEngine {
    public interface SpeechListener {
        void onSpeechMessage(int type, byte[] data, int len);
    }

    private static final int ERROR = -1;
    private static final int CHUNK_MS = 100;

    private final Map<String, Object> options = new HashMap<>();
    private ExecutorService engineThread;
    private SpeechListener listener;
    private Context context;
    private boolean inited;
    private boolean started;
    private volatile boolean recording;
    private Thread recorder;
    private long recordedMs;

    public void createEngine() {
        engineThread = Executors.newSingleThreadExecutor();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getVersion() {
        return "stand-in 1.0";
    }

    public void setOptionString(String key, String value) {
        options.put(key, value);
    }

    public void setOptionInt(String key, int value) {
        options.put(key, value);
    }

    public void setOptionBoolean(String key, boolean value) {
        options.put(key, value);
    }

    public int initEngine() {
        Object name = options.get("engine_name");
        inited = "asr".equals(name) || "tts".equals(name);
        return inited ? 0 : ERROR;
    }

    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    public int sendDirective(int directive, String data) {
        if (!inited) {
            return ERROR;
        }
        switch (directive) {
            case 1000: // start
                if (!started) {
                    started = true;
                    send(1001, "");
                    if ("asr".equals(options.get("engine_name")) && "Recorder".equals(options.get("recorder_data_source_type"))) {
                        startRecording();
                    }
                }
                return 0;
            case 1001: // stop
                stop(false);
                return 0;
            case 2001: // sync stop: the final result, then returns once the listener has had every message
                stop(true);
                try {
                    engineThread.submit(() -> { }).get();
                } catch (Exception e) {
                    return ERROR;
                }
                return 0;
            case 1400: // synthesis
                synthesise((String) options.get("tts_text"));
                return 0;
            case 1500: // pause player
            case 1501: // resume player
            case 1610: // hot words
                return 0;
            default:
                return ERROR;
        }
    }

    public void destroyEngine() {
        listener = null;
        stop(false);
        engineThread.shutdown();
        inited = false;
    }

    private void stop(boolean sync) {
        if (!started) {
            return;
        }
        started = false;
        recording = false;
        if (recorder != null) {
            try {
                recorder.join();
            } catch (InterruptedException ignored) {
            }
            recorder = null;
        }
        if (sync && "asr".equals(options.get("engine_name"))) {
            send(1204, result());
        }
        send(1002, "");
    }

    private void send(int type, String data) {
        send(type, data.getBytes(StandardCharsets.UTF_8));
    }

    private void send(int type, byte[] data) {
        engineThread.execute(() -> {
            SpeechListener target = listener;
            if (target != null) {
                target.onSpeechMessage(type, data, data.length);
            }
        });
    }

    /** What the service answers for the audio so far: its duration, and no words recognised. */
    private String result() {
        return "{\"text\":\"\",\"duration\":" + recordedMs + "}";
    }

    private int intOption(String key, int fallback) {
        Object value = options.get(key);
        return value instanceof Integer ? (Integer) value : fallback;
    }

    /**
     * Records in chunks of CHUNK_MS, paced in real time; each chunk is message 1200 where asked for, and each whole
     * second recorded is followed by a partial result (1201).
     */
    private void startRecording() {
        int sampleRate = intOption("sample_rate", 16000);
        int channels = intOption("channel", 1);
        boolean callback = Boolean.TRUE.equals(options.get("enable_rec_audio_callback"));
        int bytesPerSecond = sampleRate * channels * 2;
        int chunk = bytesPerSecond * CHUNK_MS / 1000;
        recordedMs = 0;
        recording = true;
        recorder = new Thread(() -> {
            int mask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, mask,
                    AudioFormat.ENCODING_PCM_16BIT, chunk * 2);
            record.startRecording();
            long begin = System.currentTimeMillis();
            long recordedBytes = 0;
            for (long chunks = 1; recording; chunks++) {
                long wait = begin + chunks * CHUNK_MS - System.currentTimeMillis();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                byte[] buffer = new byte[chunk];
                int read = record.read(buffer, 0, chunk);
                if (read > 0) {
                    if (callback) {
                        send(1200, Arrays.copyOf(buffer, read));
                    }
                    long before = recordedMs;
                    recordedBytes += read;
                    recordedMs = recordedBytes * 1000 / bytesPerSecond;
                    if (recordedMs / 1000 > before / 1000) {
                        send(1201, result());
                    }
                }
            }
            record.stop();
            record.release();
        });
        recorder.start();
    }

    /** One request: start and finish of synthesis, then playing, its progress a step a character. */
    private void synthesise(String text) {
        String reqid = UUID.randomUUID().toString();
        send(1403, reqid);
        send(1404, reqid);
        send(1401, reqid);
        int steps = Math.max(1, text == null ? 0 : text.length());
        for (int step = 1; step <= steps; step++) {
            send(1407, "{\"reqid\":\"" + reqid + "\",\"progress\":" + (double) step / steps + "}");
        }
        send(1402, reqid);
    }
}
