// Stands in for the evaluation SDK, which no registry here serves: hears a recording and its scores.
package com.stkouyu.listener;

public interface OnRecorderListener {
    void onStart();

    void onStartRecordFail(String error);

    void onRecordEnd();

    void onRecording(int vad_status, int sound_intensity);

    void onScore(String score);

    void onTick(long l, double v);

    void onPause();
}
