// Stands in for the classroom SDK, which no registry here serves: its switches.
package com.eduhdsdk.tools;

import android.content.Context;

public class FunctionSetManage {
    private static final FunctionSetManage INSTANCE = new FunctionSetManage();

    private boolean hidePermissionDialog;
    private boolean skipDeviceTesting;

    public static FunctionSetManage getInstance() {
        return INSTANCE;
    }

    public void setHidePermissionDialog(boolean hide) {
        hidePermissionDialog = hide;
    }

    public void setIsSkipDeviceTesting(Context context, boolean skip) {
        skipDeviceTesting = skip;
    }
}
