// Stands in for the evaluation SDK, which no registry here serves: hears how starting the engine went.
package com.stkouyu.listener;

public interface OnInitEngineListener {
    void onStartInitEngine();

    void onInitEngineSuccess();

    void onInitEngineFailed(String msg);
}
