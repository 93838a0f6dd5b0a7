// Stands in for the evaluation SDK, which no registry here serves: the settings of one recording or file.
package com.stkouyu.setting;

import java.util.List;

public class RecordSetting {
    private final String coreType;
    private final String refText;
    private int channel = 1;
    private int sampleRate = 16000;
    private int audioSource;
    private int realtimeFeedback;
    private int vadDetection;
    private String audioType;
    private int seek;
    private int refLength;
    private String compress;
    private double slack;
    private boolean autoRetry;
    private int serverTimeout;
    private List<String> errIds;
    private String audioPath;
    private String recordName;
    private String recordFilePath;

    public RecordSetting(String coreType, String refText) {
        this.coreType = coreType;
        this.refText = refText;
    }

    public String getCoreType() {
        return coreType;
    }

    public String getRefText() {
        return refText;
    }

    public int getChannel() {
        return channel;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public int getRealtime_feedback() {
        return realtimeFeedback;
    }

    public void setRealtime_feedback(int realtimeFeedback) {
        this.realtimeFeedback = realtimeFeedback;
    }

    public void setVad_detction(int vadDetection) {
        this.vadDetection = vadDetection;
    }

    public void setAudioType(String audioType) {
        this.audioType = audioType;
    }

    public void setSeek(int seek) {
        this.seek = seek;
    }

    public void setRef_length(int refLength) {
        this.refLength = refLength;
    }

    public void setCompress(String compress) {
        this.compress = compress;
    }

    public void setSlack(double slack) {
        this.slack = slack;
    }

    public void setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
    }

    public void setServerTimeout(int serverTimeout) {
        this.serverTimeout = serverTimeout;
    }

    public void setErrIds(List<String> errIds) {
        this.errIds = errIds;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public String getRecordFilePath() {
        return recordFilePath;
    }

    public void setRecordFilePath(String recordFilePath) {
        this.recordFilePath = recordFilePath;
    }
}
