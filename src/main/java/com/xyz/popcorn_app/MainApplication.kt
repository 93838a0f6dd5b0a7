/*
 * Runs FlutterApplication's startup, then prints "k" to standard output.
 */
package com.xyz.popcorn_app

import io.flutter.app.FlutterApplication

class MainApplication : FlutterApplication() {
    override fun onCreate() {
        super.onCreate()
        println("k")
    }
}
