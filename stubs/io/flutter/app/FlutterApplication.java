// Stands in for the Flutter embedding (served by no registry here): the Application that a Flutter app extends.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
