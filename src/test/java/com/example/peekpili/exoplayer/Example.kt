package com.example.peekpili.exoplayer

import io.flutter.plugin.common.EventChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Plays Flutter's part: `mvn -q test -Dtest=Example -Dcalls=calls.txt`. Each line of the calls file
 * is a method name with its arguments as JSON, or `wait MS`. Prints each reply and each event.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        FlutterHost.registerFakeCodecs()
        val host = FlutterHost()
        val view = host.createView()
        host.surfaceCreated(view)
        host.listen(object : EventChannel.EventSink {
            override fun success(event: Any?) = println("event $event")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = line.substringBefore(' ')
            val args = line.substringAfter(' ', "").trim()
            if (method == "wait") {
                host.idle(args.toLong())
                continue
            }
            val reply = host.call(method, if (args.isEmpty()) null else toKotlin(JSONObject(args)) as Map<String, Any?>)
            println("reply $method: ${if (reply === FlutterHost.NOT_IMPLEMENTED) "notImplemented" else reply}")
            host.idle(0)
        }
        view.dispose()
        host.detach()
    }

    /** JSON objects and arrays become maps and lists, as Flutter's codec hands them over. */
    private fun toKotlin(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toKotlin(value.get(it)) }
        is JSONArray -> List(value.length()) { toKotlin(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
