// Stands in for the classroom SDK, which no registry here serves; the real one connects to a classroom
// service. Joining succeeds when a room is named, and fails otherwise.
package com.eduhdsdk.room;

import android.app.Activity;
import android.net.Uri;

import com.eduhdsdk.interfaces.JoinmeetingCallBack;
import com.eduhdsdk.interfaces.MeetingNotify;

import java.util.Map;

public class RoomClient {
    /** The code of onEnterRoomFailed when no room is named. */
    private static final int ERROR_NO_ROOM = 4007;
    private static final RoomClient INSTANCE = new RoomClient();

    private JoinmeetingCallBack callBack;
    private MeetingNotify notify;

    public static RoomClient getInstance() {
        return INSTANCE;
    }

    public void setCallBack(JoinmeetingCallBack callBack) {
        this.callBack = callBack;
    }

    public void setNotify(MeetingNotify notify) {
        this.notify = notify;
    }

    public void joinRoom(Activity activity, Map<String, Object> params) {
        enter(params == null ? null : params.get("serial"));
    }

    public void joinRoom(Activity activity, String url) {
        enter(url == null ? null : Uri.parse(url).getQueryParameter("serial"));
    }

    public void joinRoomWithMediaUrl(Activity activity, String path) {
        enter(path);
    }

    public void joinPlayBackRoom(Activity activity, Map<String, Object> params) {
        enter(params == null ? null : params.get("serial"));
    }

    private void enter(Object room) {
        if (notify == null) {
            return;
        }
        if (room != null && !room.toString().isEmpty()) {
            notify.joinRoomComplete();
        } else {
            notify.onEnterRoomFailed(ERROR_NO_ROOM, "no room serial given");
        }
    }
}
