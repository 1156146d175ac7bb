/*
 * Stand-in for the Flutter engine, which no registry serves here: it runs no Dart, it only holds
 * the messenger that the Dart side's channel calls go through.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
