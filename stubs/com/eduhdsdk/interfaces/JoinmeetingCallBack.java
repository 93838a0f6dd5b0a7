// Stands in for the classroom SDK, which no registry here serves: hears how joining a room went.
package com.eduhdsdk.interfaces;

public interface JoinmeetingCallBack {
    void callBack(int roomJoinOption);
}
