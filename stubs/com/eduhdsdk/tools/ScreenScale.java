// Stands in for the classroom SDK, which no registry here serves: its screen adaptation keeps the application.
package com.eduhdsdk.tools;

import android.app.Application;

public class ScreenScale {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }
}
