// Stands in for the classroom SDK, which no registry here serves: hears the room's events.
package com.eduhdsdk.interfaces;

public interface MeetingNotify {
    void onKickOut(int status, String msg);

    void onClassBegin();

    void onClassDismiss();

    void onLeftRoomComplete();

    void onRoomDestroy();

    void onEnterRoomFailed(int code, String errorMessage);

    void joinRoomComplete();

    void onCameraDidOpenError();

    void onOpenEyeProtection(boolean open);

    void onWarning(int code);
}
