/*
 * Runs a scripted session against the plug-in under Robolectric. It registers the fake decoders,
 * builds a host, and creates a view with a surface and a printing event sink. It then replays the
 * calls file one line at a time and finally disposes the view and detaches.
 */
package com.example.peekpili.exoplayer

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
        host.listen(FlutterHost.Sink { println("event $it") })
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = line.substringBefore(' ')
            // substringAfter with an empty default gives no arguments for a bare method name such
            // as play, so the call is sent with null.
            val args = line.substringAfter(' ', "").trim()
            if (method == "wait") {
                host.idle(args.toLong())
                continue
            }
            val reply = host.call(method, if (args.isEmpty()) null else toKotlin(JSONObject(args)) as Map<String, Any?>)
            println("reply $method: ${if (reply === FlutterHost.NOT_IMPLEMENTED) "notImplemented" else reply}")
            // One step of fake time after each call lets posted work and events run before the
            // next line is sent.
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
