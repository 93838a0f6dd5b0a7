/*
 * Bridges a Flutter method channel to the RoomClient meeting SDK, so Dart calls start room joins
 * and SDK callbacks come back to Dart as channel invocations. Engine attachment creates the
 * channel, sets SDK defaults and registers this object as RoomClient's callback and notifier, and
 * engine detachment unregisters all three. The hosting Activity is tracked in a weak reference
 * through the activity-aware hooks and handed to every join call. The event names and payloads
 * sent back (an integer, null, or a code/description map) are what the Dart side must listen for.
 */
package com.calmedex.www.tkplus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import com.eduhdsdk.interfaces.JoinmeetingCallBack;
import com.eduhdsdk.interfaces.MeetingNotify;
import com.eduhdsdk.room.RoomClient;
import com.eduhdsdk.tools.FunctionSetManage;
import com.eduhdsdk.tools.ScreenScale;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class CalmeDexPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
        JoinmeetingCallBack, MeetingNotify {

  /**
   * Created in onAttachedToEngine; every SDK callback below invokes through it, so they rely on
   * the engine being attached first.
   */
  private MethodChannel channel;
  /**
   * Weak, so the plugin never keeps the Activity alive; it is null between a detach and the next
   * attach.
   */
  private WeakReference<Activity> mActivity;


  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    // The channel name must match the one the Dart side opens, or calls never arrive.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.velmeren_plus");
    channel.setMethodCallHandler(this);

    // The cast on the next call assumes the binding's application context is an Application
    // instance.
    Context context = flutterPluginBinding.getApplicationContext();
    //初始化会议适配服务
    ScreenScale.init((Application) context);
    //初始化默认参数
    FunctionSetManage.getInstance().setHidePermissionDialog(true);
    FunctionSetManage.getInstance().setIsSkipDeviceTesting(context,true);
    // From here on, join results and room events reach the callback methods of this object.
    RoomClient.getInstance().setCallBack(this);
    RoomClient.getInstance().setNotify(this);
  }
// 这里做方法拦截
  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    // onMethodCall dereferences mActivity in every join branch, so it must run while an activity
    // is attached.
    switch (call.method) {
      case "joinRoomWithParams" :
        // Unchecked cast: the Dart side must send a map for this method, otherwise a
        // ClassCastException escapes the handler.
        Map< String , Object > arguments  = (Map<String , Object>) call.arguments;
        RoomClient.getInstance().joinRoom(mActivity.get(),arguments);
        // Success is reported as soon as joinRoom returns; whether the join actually worked
        // arrives later through callBack, onEntrySuccess or onEntryError.
        result.success(null);
        break;
      case "joinRoomWithUrl":
        // Here the argument is a single String URL rather than a map.
        RoomClient.getInstance().joinRoom(mActivity.get(),((String) call.arguments));
        result.success(null);
        break;
      case "joinRoomWithPlaybackPath":
        // A String playback path goes to joinRoomWithMediaUrl instead of joinRoom.
        RoomClient.getInstance().joinRoomWithMediaUrl(mActivity.get(),((String) call.arguments));
        result.success(null);
        break;
      case "joinRoomWithPlaybackParams":
        Map< String , Object > playbackArguments  = (Map<String , Object>) call.arguments;
        RoomClient.getInstance().joinPlayBackRoom(mActivity.get(),playbackArguments);
        result.success(null);
        break;
      default:
        // Any unrecognized method name gets notImplemented, which the Dart side sees as a
        // missing-plugin error.
        result.notImplemented();
            break;
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    // Clearing the handler and both SDK hooks stops late SDK events from invoking a channel whose
    // engine is gone.
    channel.setMethodCallHandler(null);
    RoomClient.getInstance().setCallBack(null);
    RoomClient.getInstance().setNotify(null);
  }

  @Override
  public void callBack(int roomJoinOption) {
    // 回调Flutter 告知登录情况
    channel.invokeMethod("callBack",roomJoinOption);
  }

  @Override
  public void onKickOut(int status, String msg) {
    // Only the status reaches Dart; msg is dropped.
    channel.invokeMethod("onKickOut", status);
  }

  /**
   * 上课状态，开始上课
   */
  @Override
  public void onClassBegin() {
    // onRoomState carries 1 for class begin and 0 for class dismiss, so Dart tells the two apart
    // by value alone.
    channel.invokeMethod("onRoomState", 1);
  }
  /**
   * 上课状态，下课
   */
  @Override
  public void onClassDismiss() {
    channel.invokeMethod("onRoomState", 0);
  }

  /**
   * 离开教室的回调
   */
  @Override
  public void onLeftRoomComplete() {
    channel.invokeMethod("onLeaveRoom", null);
  }

  /**
   * 教室销毁的回调
   */
  @Override
  public void onRoomDestroy() {
    channel.invokeMethod("onRoomDestroy", null);
  }

  /**
   * 进入房间失败
   */
  @Override
  public void onEnterRoomFailed(int code,String errorMessage) {
    // code is always sent, description only when non-null; for example onEnterRoomFailed(3, null)
    // sends {code: 3} with no description key.
    Map<String, Object> map = new HashMap<>();
    map.put("code",code);
    if (null != errorMessage) {
      map.put("description",errorMessage);
    }
    channel.invokeMethod("onEntryError", map);
  }

  // 加入房间成功回调
  @Override
  public void joinRoomComplete() {
    channel.invokeMethod("onEntrySuccess", null);
  }

  // 打开摄像头失败的回调
  @Override
  public void onCameraDidOpenError() {
    channel.invokeMethod("onOpenCameraError", null);
  }

  /**
   * Intentionally empty: these notifications are not forwarded to Dart.
   */
  @Override
  public void onOpenEyeProtection(boolean b) {

  }

  @Override
  public void onWarning(int i) {
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    mActivity = new WeakReference<>(binding.getActivity());
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // Cleared during a configuration change so no join uses the old Activity;
    // onReattachedToActivityForConfigChanges restores it.
    mActivity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    mActivity = new WeakReference<>(binding.getActivity());
  }

  @Override
  public void onDetachedFromActivity() {
    mActivity = null;
  }

  private String getText(){
    return "调用 android 成功";
  }
}
