/*
 * Static checks of whether audio and video capture can be used, each returning false for a null
 * context. Audio is a plain runtime permission check. Video first requires some camera hardware,
 * then either checks the camera permission or, on two specific device brands, actually opens the
 * back camera up to three times to test access.
 */
package com.velmeren.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;

import androidx.core.content.ContextCompat;

import thirdpatry.elvishew.xlog.XLog;

/**
 * 硬件支持设置工具
 */

public class RoomMediaUtils {

    private final static String TAG = "RoomMediaUtils";

    /**
     * 检测是否有语音权限
     */
    public static boolean checkAudioPermission(Context context) {

        if (context == null) {
            return false;
        }

        XLog.i("[checkAudioPermission] phone model =" + Build.MODEL, TAG, 0);

        boolean audioPermission = false;

        // Asks only whether RECORD_AUDIO is granted; nothing is requested from the user.
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO);
        // 检测是否有语音权限
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            audioPermission = true;
        } else {
            audioPermission = false;
        }
        XLog.i("[checkAudioPermission] audioPermission =" + audioPermission, TAG, 0);
        return audioPermission;
    }


    /**
     * Opening the back camera and writing its parameters back is used as proof of access; any
     * exception along the way yields false.
     */
    private static boolean canOpenCamera() {
        boolean canopen = false;
        Camera mCamera = null;
        try {
            mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
            canopen = true;
            XLog.i("canOpenCamera " , TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        } catch (Exception e) {
            canopen = false;
            XLog.i("canOpenCamera Exception " , TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }

        // Released whenever open succeeded, even if a later step threw, so the camera is not left
        // held.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.release();
        }
        return canopen;
    }

    /**
     * 检测是否有摄像头权限
     */
    public static boolean checkVideoPermission(Context context) {

        if (context == null) {
            return false;
        }
        boolean hasVideo = false;
        PackageManager packageManager = context.getPackageManager();
        // 查看是否有相机
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) && Camera.getNumberOfCameras() <= 0) {
            hasVideo = false;
        } else {
            hasVideo = true;
        }
        //假如有相机才去检测权限
        if (!hasVideo) {
            XLog.i("[checkVideoPermission] hasvideo false",TAG,Thread.currentThread().getStackTrace()[2].getLineNumber());
            return false;
        }
        // 查看权限
        boolean videoPermission = false;
        // On these two brands the permission state is not consulted; the camera is probed instead.
        if ("Meizu".equals(Build.BRAND) || "SMARTISAN".equals(Build.BRAND)) {
            int i = 0;
            // Stops at the first success, at most three tries; for example, fail then succeed ends
            // with i = 2 and true.
            do {
                videoPermission = canOpenCamera();
                i++;
                //需要检测3次，获取状态
            } while (!videoPermission && i < 3);
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.CAMERA);
            // Any result other than granted leaves videoPermission false.
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                videoPermission = true;
            }
        }
        XLog.i("[checkVideoPermission] videoPermission = " + videoPermission,TAG,Thread.currentThread().getStackTrace()[2].getLineNumber());
        return videoPermission;
    }
}
