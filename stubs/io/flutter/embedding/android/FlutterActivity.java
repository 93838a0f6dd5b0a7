// Stands in for the Flutter embedding (served by no registry here): an Activity that hosts one engine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().attachToActivity(this);
    }

    /**
     * Empty here, whereas Flutter's default registers the app's generated plugins, so in this stub
     * only an override adds plugins.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        flutterEngine.getPlugins().detachFromActivity();
        flutterEngine.getPlugins().removeAll();
        super.onDestroy();
    }
}
