/*
 * Stand-in for the Flutter engine's Android activities, which no registry serves here. Like the
 * real ones, onCreate makes the activity's FlutterEngine and hands it to configureFlutterEngine.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : Activity() {
    /** The engine whose messenger the Dart side (tests, the example) talks through. */
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}

open class FlutterActivity : Activity()
