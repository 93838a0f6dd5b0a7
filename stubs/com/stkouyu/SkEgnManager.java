// Stands in for the evaluation SDK, which no registry here serves; the real one sends the audio to a scoring
// service. This one records the microphone into a WAV file and reports its loudness, and its scores carry the
// request and the audio's duration but score no pronunciation. Listeners hear it on the main thread.
package com.stkouyu;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.stkouyu.listener.OnInitEngineListener;
import com.stkouyu.listener.OnRecorderListener;
import com.stkouyu.setting.EngineSetting;
import com.stkouyu.setting.RecordSetting;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SkEgnManager {
    private static final String TAG = "SkEgnManager";
    private static final int CHUNK_MS = 100;
    private static final int FEEDBACK_MS = 500;
    private static final int VAD_THRESHOLD = 2;
    private static SkEgnManager instance;

    private Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean recording;
    private Thread recorder;
    private volatile String lastRecordPath = "";
    private MediaPlayer player;

    /** One instance a process; it keeps the latest application context that it is given. */
    public static synchronized SkEgnManager getInstance(Context context) {
        if (instance == null) {
            instance = new SkEgnManager();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void initEngine(String appKey, String appSecret, String userId, EngineSetting setting) {
        init(appKey, appSecret, setting);
    }

    public void initCloudEngine(String appKey, String appSecret, String userId, EngineSetting setting) {
        init(appKey, appSecret, setting);
    }

    public void initNativeEngine(String appKey, String appSecret, String userId, EngineSetting setting) {
        init(appKey, appSecret, setting);
    }

    private void init(String appKey, String appSecret, EngineSetting setting) {
        OnInitEngineListener listener = setting.getOnInitEngineListener();
        main.post(listener::onStartInitEngine);
        if (appKey != null && !appKey.isEmpty() && appSecret != null && !appSecret.isEmpty()) {
            main.post(listener::onInitEngineSuccess);
        } else {
            main.post(() -> listener.onInitEngineFailed("appKey and appSecret are required"));
        }
    }

    public void startRecord(RecordSetting setting, OnRecorderListener listener) {
        stopRecord();
        File folder = setting.getRecordFilePath() != null ? new File(setting.getRecordFilePath()) : context.getFilesDir();
        String name = setting.getRecordName() != null ? setting.getRecordName() : "record_" + System.currentTimeMillis() + ".wav";
        File file = new File(folder, name);
        recording = true;
        main.post(listener::onStart);
        recorder = new Thread(() -> record(setting, listener, file));
        recorder.start();
    }

    public void stopRecord() {
        recording = false;
        if (recorder != null) {
            try {
                recorder.join();
            } catch (InterruptedException ignored) {
            }
            recorder = null;
        }
    }

    public void existsAudioTrans(RecordSetting setting, OnRecorderListener listener) {
        String path = setting.getAudioPath();
        File file = new File(path == null ? "" : path);
        if (!file.isFile()) {
            main.post(() -> listener.onStartRecordFail("audio file not found: " + path));
            return;
        }
        double seconds;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[44];
            int read = in.read(header);
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (read == 44 && new String(header, 0, 4).equals("RIFF")) {
                seconds = (double) (file.length() - 44) / wav.getInt(28);
            } else {
                seconds = (double) file.length() / (setting.getSampleRate() * setting.getChannel() * 2);
            }
        } catch (IOException e) {
            main.post(() -> listener.onStartRecordFail("audio file unreadable: " + e.getMessage()));
            return;
        }
        lastRecordPath = file.getPath();
        String score = score(1, setting, seconds);
        main.post(() -> listener.onScore(score));
    }

    public String getLastRecordPath() {
        return lastRecordPath;
    }

    public void playback() {
        stopPlay();
        if (lastRecordPath.isEmpty()) {
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(lastRecordPath);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.w(TAG, "playback failed: " + e);
            player.release();
            player = null;
        }
    }

    public void stopPlay() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /** Records in chunks of CHUNK_MS, paced in real time, into a WAV file whose header is written last. */
    private void record(RecordSetting setting, OnRecorderListener listener, File file) {
        int sampleRate = setting.getSampleRate();
        int channels = setting.getChannel();
        int bytesPerSecond = sampleRate * channels * 2;
        int chunk = bytesPerSecond * CHUNK_MS / 1000;
        int mask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, mask,
                AudioFormat.ENCODING_PCM_16BIT, chunk * 2);
        long bytes = 0;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            out.write(new byte[44]);
            record.startRecording();
            long begin = System.currentTimeMillis();
            for (long chunks = 1; recording; chunks++) {
                long wait = begin + chunks * CHUNK_MS - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
                byte[] buffer = new byte[chunk];
                int read = record.read(buffer, 0, chunk);
                if (read <= 0) {
                    continue;
                }
                out.write(buffer, 0, read);
                bytes += read;
                int intensity = intensity(buffer, read);
                main.post(() -> listener.onRecording(intensity > VAD_THRESHOLD ? 1 : 0, intensity));
                if (setting.getRealtime_feedback() == 1 && chunks * CHUNK_MS % FEEDBACK_MS == 0) {
                    String partial = score(0, setting, (double) bytes / bytesPerSecond);
                    main.post(() -> listener.onScore(partial));
                }
            }
            out.seek(0);
            out.write(wavHeader(bytes, sampleRate, channels));
        } catch (IOException | InterruptedException e) {
            main.post(() -> listener.onStartRecordFail("recording failed: " + e.getMessage()));
            return;
        } finally {
            record.stop();
            record.release();
        }
        lastRecordPath = file.getPath();
        String score = score(1, setting, (double) bytes / bytesPerSecond);
        main.post(listener::onRecordEnd);
        main.post(() -> listener.onScore(score));
    }

    /** The loudness of 16-bit samples, 0 to 100: their root mean square against full scale. */
    private static int intensity(byte[] buffer, int length) {
        ByteBuffer samples = ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        int count = length / 2;
        for (int i = 0; i < count; i++) {
            double sample = samples.getShort();
            sum += sample * sample;
        }
        return count == 0 ? 0 : (int) Math.round(Math.sqrt(sum / count) * 100 / 32768);
    }

    private static String score(int eof, RecordSetting setting, double seconds) {
        return "{\"eof\":" + eof + ",\"result\":{\"coreType\":" + JSONObject.quote(setting.getCoreType())
                + ",\"refText\":" + JSONObject.quote(setting.getRefText()) + ",\"duration\":" + seconds + "}}";
    }

    private static byte[] wavHeader(long dataSize, int sampleRate, int channels) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt((int) dataSize + 36).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        header.putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.put("data".getBytes()).putInt((int) dataSize);
        return header.array();
    }
}
