package com.example.peekpili.exoplayer

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ExoPlayerPluginTest {
    private val server = MockWebServer()
    private val routes = mutableMapOf<String, Pair<String, ByteArray>>()
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    private lateinit var host: FlutterHost

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val (type, body) = routes[request.path] ?: return MockResponse().setResponseCode(404)
                return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(body))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        FlutterHost.registerFakeCodecs()
        host = FlutterHost()
    }

    @After
    fun tearDown() {
        host.detach()
        server.shutdown()
    }

    private fun serve(path: String, type: String, body: ByteArray): String {
        routes[path] = type to body
        return server.url(path).toString()
    }

    private fun resource(name: String) = javaClass.getResourceAsStream("/media/$name")!!.readBytes()

    /** A silent 16-bit mono PCM WAV. */
    private fun wav(seconds: Double, rate: Int = 8000): ByteArray {
        val data = (seconds * rate).toInt() * 2
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data).array()
    }

    private fun viewWithSurface() = host.createView().also { host.surfaceCreated(it) }

    private fun initialize(url: String, headers: Map<String, String> = emptyMap(), autoPlay: Boolean = true) =
        host.call("initialize", mapOf("url" to url, "headers" to headers, "pendingAutoPlay" to autoPlay))

    private fun state() = host.call("getCurrentState") as Map<*, *>

    @Test
    fun playsWavWithHeadersToCompletion() {
        viewWithSurface()
        host.listen()
        initialize(serve("/a.wav", "audio/wav", wav(1.0)), mapOf("Authorization" to "Bearer t0k"))

        host.awaitEvent("completed")
        val states = host.events.filter { it["event"] == "playbackState" }.map { it["state"] }
        assertTrue(states.toString(), states.containsAll(listOf("buffering", "ready", "ended")))
        assertEquals(listOf("playbackState", "completed"), host.events.map { it["event"] }.filter { it == "playbackState" || it == "completed" }.takeLast(2))
        val request = requests.first()
        assertEquals("Bearer t0k", request.getHeader("Authorization"))
        assertEquals("identity", request.getHeader("Accept-Encoding"))
    }
}
