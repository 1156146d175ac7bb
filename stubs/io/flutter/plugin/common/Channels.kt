/*
 * Stand-in for Flutter's platform channels (io.flutter.plugin.common), which no registry serves
 * here. Messages are passed as objects instead of being encoded. A method call is answered as the
 * codec's envelopes are: [result] on success, [code, message, details] on error, null when not
 * implemented. An EventChannel is listened to with a "listen" MethodCall; each event then goes back
 * to that caller's reply as [event].
 */
package io.flutter.plugin.common

class BinaryMessenger {
    fun interface MessageHandler {
        fun onMessage(message: Any?, reply: (Any?) -> Unit)
    }

    private val handlers = HashMap<String, MessageHandler>()

    fun setMessageHandler(channel: String, handler: MessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Hands the message to the channel's handler; a channel with none answers null. */
    fun send(channel: String, message: Any?, reply: (Any?) -> Unit) {
        handlers[channel]?.onMessage(message, reply) ?: reply(null)
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.MessageHandler { message, reply ->
                val result = object : Result {
                    override fun success(result: Any?) = reply(listOf(result))
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply(listOf(errorCode, errorMessage, errorDetails))
                    override fun notImplemented() = reply(null)
                }
                // As the engine does, a handler that throws answers an error.
                try { h.onMethodCall(message as MethodCall, result) }
                catch (e: RuntimeException) { result.error("error", e.message, null) }
            }
        })
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.MessageHandler { message, reply ->
                val call = message as MethodCall
                when (call.method) {
                    "listen" -> h.onListen(call.arguments, object : EventSink {
                        override fun success(event: Any?) = reply(listOf(event))
                    })
                    "cancel" -> h.onCancel(call.arguments)
                }
            }
        })
    }
}
