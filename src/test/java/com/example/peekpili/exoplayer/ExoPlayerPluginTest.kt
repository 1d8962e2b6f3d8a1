/*
 * Tests the plug-in end to end through FlutterHost under Robolectric, with media served by a local
 * MockWebServer. Tests register routes in a map from path to content type and body. The dispatcher
 * records every request so that paths and headers can be checked, and it answers unknown paths
 * with 404. Results are read from replies, events, logs and the PlayerView, waiting on fake time
 * with host.await and awaitEvent. Small media are built inline: a silent WAV, a one-segment DASH
 * manifest, HLS playlists and WebVTT cues.
 */
package com.example.peekpili.exoplayer

import android.graphics.Color
import android.view.View
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ExoPlayerPluginTest {
    private val server = MockWebServer()
    private val routes = mutableMapOf<String, Pair<String, ByteArray>>()
    /**
     * The server's dispatcher thread appends to this list while the test thread reads it, hence a
     * copy-on-write list.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    private lateinit var host: FlutterHost

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // Routes are matched on the full request path; anything unregistered gets 404,
                // which the missing-media test relies on.
                val (type, body) = routes[request.path] ?: return MockResponse().setResponseCode(404)
                return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(body))
            }
        }
        // Port 0 picks a free port; url() reads it back from server.port, so it only works after
        // start.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        for (name in listOf("media.mp4", "dash-init.m4s", "dash-1.m4s")) {
            // These binary fixtures come from test resources. dash-init and dash-1 serve as the
            // init segment and the only media segment for both the DASH and HLS tests.
            serve("/media/$name", "video/mp4", javaClass.getResourceAsStream("/media/$name")!!.readBytes())
        }
        FlutterHost.registerFakeCodecs()
        // Codecs are registered before the host is built, so every test starts with the same fake
        // decoder set.
        host = FlutterHost()
    }

    @After
    fun tearDown() {
        host.detach()
        server.shutdown()
    }

    /**
     * Returns the full URL, so a route can be registered and passed to initialize in one
     * expression.
     */
    private fun serve(path: String, type: String, body: ByteArray): String {
        routes[path] = type to body
        return url(path)
    }

    private fun url(path: String) = "http://127.0.0.1:${server.port}$path"

    private fun serve(path: String, type: String, text: String) = serve(path, type, text.toByteArray())

    /** A silent 16-bit mono PCM WAV. */
    private fun wav(seconds: Double, rate: Int = 8000): ByteArray {
        // Data size in bytes is samples times 2 for 16-bit mono. For example, 1.0 s at 8000 Hz
        // gives 8000 samples and 16000 bytes.
        val data = (seconds * rate).toInt() * 2
        // Standard 44-byte PCM header: the RIFF size is 36 plus the data size, the fmt chunk is 16
        // bytes, format 1, one channel, byte rate rate*2, block align 2 and 16 bits. The sample
        // bytes stay zero, which is silence.
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data).array()
    }

    private fun viewWithSurface() = host.createView().also { host.surfaceCreated(it) }

    private fun initialize(url: String, headers: Map<String, String> = emptyMap(), autoPlay: Boolean = true) =
        host.call("initialize", mapOf("url" to url, "headers" to headers, "pendingAutoPlay" to autoPlay))

    private fun state() = host.call("getCurrentState") as Map<*, *>

    private fun events(name: String) = host.events.filter { it["event"] == name }

    private fun playing() = state()["isPlaying"] == true

    private fun tracks(kind: String) = host.call("get${kind}Tracks") as List<Map<*, *>>

    private fun selected(kind: String) = tracks(kind).filter { it["selected"] == true }.map { it["index"] }

    private fun dash(): String {
        // The two representations differ only in bandwidth, 29340 and 20000, which the video-track
        // labels show as 29kbps and 20kbps.
        val video = """<Representation id="%s" codecs="avc1.42d00b" bandwidth="%d" width="64" height="48" frameRate="25"/>"""
        // With timescale 12800 and a segment duration of 25600, each segment is 2 s long, so the 2
        // s presentation holds exactly one segment, dash-1. ${'$'} writes a literal dollar sign
        // inside the raw string.
        return serve(
            "/dash/live", "application/dash+xml",
            """<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT2S" minBufferTime="PT1S">
            <Period><AdaptationSet mimeType="video/mp4">
            <SegmentTemplate timescale="12800" duration="25600" startNumber="1"
                initialization="/media/dash-init.m4s" media="/media/dash-${'$'}Number${'$'}.m4s"/>
            ${video.format("v1", 29340)}${video.format("v2", 20000)}
            </AdaptationSet></Period></MPD>"""
        )
    }

    private fun vtt(path: String, cue: String) =
        serve(path, "text/vtt", "WEBVTT\n\n00:00.000 --> 00:01.500\n$cue\n")

    @Test
    fun playsWavWithHeadersToCompletion() {
        viewWithSurface()
        host.listen()
        // One second of audio with an Authorization header; the test expects exactly one request,
        // and it must carry that header plus identity encoding.
        initialize(serve("/a.wav", "audio/wav", wav(1.0)), mapOf("Authorization" to "Bearer t0k"))

        host.awaitEvent("completed")
        assertEquals(listOf("buffering", "ready", "ended"), events("playbackState").map { it["state"] })
        assertEquals("completed", host.events.last { it["event"] in listOf("playbackState", "completed") }["event"])
        assertEquals("Bearer t0k", requests.single().getHeader("Authorization"))
        assertEquals("identity", requests.single().getHeader("Accept-Encoding"))
    }

    @Test
    fun hlsKnownByPathPlaysAndStaysHlsAfterExternalSubtitle() {
        // A media playlist with one 2 s fMP4 segment, whose init segment is given by EXT-X-MAP.
        serve("/hls/video.m3u8", "application/x-mpegURL", """
            #EXTM3U
            #EXT-X-VERSION:7
            #EXT-X-TARGETDURATION:2
            #EXT-X-PLAYLIST-TYPE:VOD
            #EXT-X-MAP:URI="/media/dash-init.m4s"
            #EXTINF:2.0,
            /media/dash-1.m4s
            #EXT-X-ENDLIST""".trimIndent())
        serve("/hls/sub.m3u8", "application/x-mpegURL", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nsub.vtt\n#EXT-X-ENDLIST")
        vtt("/hls/sub.vtt", "hls cue")
        // The master playlist is served as octet-stream from a path without an .m3u8 extension,
        // so, as the test name says, only the path marks it as HLS.
        val url = serve("/hls/live", "application/octet-stream", """
            #EXTM3U
            #EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="s",NAME="中文",LANGUAGE="zh",URI="sub.m3u8"
            #EXT-X-STREAM-INF:BANDWIDTH=30000,CODECS="avc1.42d00b",RESOLUTION=64x48,SUBTITLES="s"
            video.m3u8""".trimIndent())
        viewWithSurface()
        host.listen()
        initialize(url, mapOf("Authorization" to "Bearer t0k", "Cookie" to "c=1"))
        host.awaitEvent("playbackState") { it["state"] == "ready" }

        // Adding a subtitle after ready must keep the HLS source: the embedded rendition stays
        // listed beside the external one, after the off entry at index 0.
        host.call("addExternalSubtitle", mapOf("url" to vtt("/ext.vtt", "ext"), "mimeType" to "text/vtt", "label" to "外挂", "language" to "en"))
        host.awaitEvent("completed")
        assertEquals(emptyList<Any>(), events("error"))
        assertEquals(listOf("关闭字幕", "中文", "外挂"), tracks("Subtitle").map { it["label"] })
        // The manager logs playlist lines and request header names; the assertions below require
        // that header values never appear in the log.
        val log = ShadowLog.getLogsForTag("ExoPlayerManager").map { it.msg }
        assertTrue(log.contains("M3U8: #EXT-X-MAP:URI=\"/media/dash-init.m4s\""))
        assertTrue(log.any { it.startsWith("OkHttp: Authorization: ") })
        assertTrue(log.any { it.startsWith("OkHttp: Cookie: ") })
        assertFalse(log.any { "t0k" in it || "c=1" in it })
        assertTrue(requests.any { it.path == "/media/dash-1.m4s" })
        // Every request, playlists and segments alike, must carry the caller's Authorization
        // header and identity encoding.
        assertTrue(requests.all { it.getHeader("Authorization") == "Bearer t0k" && it.getHeader("Accept-Encoding") == "identity" })
    }

    @Test
    fun dashSendsHeadersWithEveryRequestAndIdentityOverridesTheCallers() {
        viewWithSurface()
        host.listen()
        // The caller's lowercase accept-encoding gzip must be replaced, not added to: each request
        // ends up with a single Accept-Encoding value, identity.
        initialize(dash(), mapOf("X-Token" to "abc", "accept-encoding" to "gzip"))

        host.awaitEvent("completed")
        assertEquals(listOf("/dash/live", "/media/dash-init.m4s", "/media/dash-1.m4s"), requests.map { it.path })
        assertTrue(requests.all { it.getHeader("X-Token") == "abc" && it.headers.values("Accept-Encoding") == listOf("identity") })
    }

    @Test
    fun rtspAndMissingMediaEndInErrorEvents() {
        viewWithSurface()
        host.listen()
        // Nothing answers RTSP on port 1 of loopback, so the first error event is expected to
        // carry code 2000.
        initialize("rtsp://127.0.0.1:1/live")
        assertEquals(2000, host.awaitEvent("error")["code"])

        // A second initialize on the same manager replaces the failed source. The 404 for the
        // unknown path is expected as code 2004 with a non-empty message.
        initialize(url("/missing.mp4"))
        val error = host.awaitEvent("error") { it["code"] == 2004 }
        assertTrue(error["message"] as String, (error["message"] as String).isNotEmpty())
    }

    @Test
    fun secondViewTakesThePlayerAndStaleDisposeLeavesItWorking() {
        val first = viewWithSurface()
        host.listen()
        initialize(serve("/a.wav", "audio/wav", wav(1.0)))
        val second = host.createView()
        assertNull((first.getView() as PlayerView).player)
        assertNotNull((second.getView() as PlayerView).player)

        // Disposing the first view afterwards must not detach the player from the second view,
        // which still plays a new source to completion.
        first.dispose()
        initialize(serve("/a.wav", "audio/wav", wav(1.0)))
        assertNotNull((second.getView() as PlayerView).player)
        host.awaitEvent("completed")
    }

    @Test
    fun pendingMediaWaitsForAViewAndASurfaceReadyAgainAfterDestroyed() {
        // The surface is created and destroyed, then the manager is disposed, so the initialize
        // below starts with no usable surface.
        host.surfaceDestroyed(viewWithSurface())
        host.call("dispose")
        host.listen()
        initialize(dash(), autoPlay = false)
        // With no surface, the source is held back: no request reaches the server, even after a
        // view exists.
        host.idle(500)
        val view = host.createView()
        host.idle(500)
        assertTrue(requests.isEmpty())

        // Loading starts only once the surface arrives, shown by the 64x48 video size. autoPlay
        // false then keeps playback paused, with no isPlaying event.
        host.surfaceCreated(view)
        host.awaitEvent("videoSize") { it["width"] == 64 && it["height"] == 48 }
        host.idle(500)
        assertFalse(playing())
        assertTrue(events("isPlaying").isEmpty())
    }

    @Test
    fun playPauseAndSeek() {
        viewWithSurface()
        initialize(dash(), autoPlay = false)
        assertTrue(host.await { state()["duration"] == 2000L })
        host.call("play")
        assertTrue(host.await { playing() })
        host.call("pause")
        assertTrue(host.await { !playing() })
        // The position is sent as an Int and read back as a Long, which works because the plug-in
        // reads every number as Number.
        host.call("seekTo", mapOf("positionMs" to 1500))
        assertTrue(host.await { state()["position"] == 1500L })
    }

    @Test
    fun volumeIsClampedAndSpeedPassedOn() {
        viewWithSurface()
        initialize(serve("/a.wav", "audio/wav", wav(1.0)), autoPlay = false)
        // Each volume is set and read back at once: 1.5 is clamped to 1, -0.2 to 0, and 0.5 passes
        // through unchanged.
        val volumes = listOf(1.5, -0.2, 0.5).map { host.call("setVolume", mapOf("volume" to it)); state()["volume"] }
        assertEquals(listOf(1f, 0f, 0.5f), volumes)
        host.call("setPlaybackSpeed", mapOf("speed" to 1.5))
        assertEquals(1.5f, state()["playbackSpeed"])
    }

    @Test
    fun currentStateBeforeInitializeAndWhilePlaying() {
        assertEquals(
            mapOf("initialized" to false, "position" to 0L, "duration" to 0L, "buffered" to 0L, "isPlaying" to false, "playbackSpeed" to 1f),
            state()
        )
        val view = host.createView()
        host.listen()
        initialize(dash())
        host.surfaceCreated(view)
        host.awaitEvent("videoSize")
        assertTrue(host.await { playing() })
        val state = state()
        assertEquals(listOf(true, 2000L, true, 1f, 64, 48), listOf("initialized", "duration", "isPlaying", "volume", "videoWidth", "videoHeight").map { state[it] })
    }

    @Test
    fun eventsGoToTheLatestSinkAndStopAfterCancel() {
        val first = CopyOnWriteArrayList<Map<*, *>>()
        // The second listen replaces this sink, so this sink must receive no events at all.
        host.listen(FlutterHost.Sink { first.add(it) })
        host.listen()
        viewWithSurface()
        initialize(serve("/a.wav", "audio/wav", wav(1.0)))
        host.awaitEvent("completed")
        assertTrue(first.isEmpty())
        assertEquals(1, (host.awaitEvent("tracksChanged")["audioTracks"] as List<*>).size)
        assertEquals(listOf(true, false), events("isPlaying").map { it["value"] })
        // A positive networkSpeed shows that bytes were counted. For the 1 s file, both duration
        // and buffered are 1000 ms in the last position event.
        host.awaitEvent("position") { (it["networkSpeed"] as Long) > 0 }
        val last = events("position").last()
        assertEquals(listOf(1000L, 1000L), listOf(last["duration"], last["buffered"]))
        assertTrue(last["position"] as Long >= 1000)

        // After cancel, another second of fake time must add no events, so the periodic position
        // updates stop too.
        host.streamHandler.onCancel(null)
        val count = host.events.size
        host.idle(1000)
        assertEquals(count, host.events.size)
    }

    @Test
    fun audioTracksAreLabelledAndSelected() {
        viewWithSurface()
        initialize(url("/media/media.mp4"))
        assertTrue(host.await { tracks("Audio").size == 2 })
        // The fixture has two audio tracks. Their labels are built from language plus channel or
        // codec info, and only the first is selected at start.
        assertEquals(listOf("英语 5.1声道", "日语 AAC 立体声"), tracks("Audio").map { it["label"] })
        assertEquals(listOf(true, true), tracks("Audio").map { it["isSupported"] })
        assertEquals(listOf(0), selected("Audio"))
        host.call("setAudioTrack", mapOf("index" to 1L))
        assertTrue(host.await { selected("Audio") == listOf(1) })
    }

    @Test
    fun trackLabelsAndFlagsFollowTheFormat() {
        val audio = """<AdaptationSet mimeType="audio/mp4"%s><Representation id="%s" bandwidth="1"%s>%s</Representation></AdaptationSet>"""
        val channels = """<AudioChannelConfiguration schemeIdUri="urn:mpeg:dash:23003:3:audio_channel_configuration:2011" value="%d"/>"""
        // Each audio AdaptationSet takes an optional lang, an id, codecs and an optional channel
        // element, filled in by format. Segments point at /none/, which returns 404, since only
        // track metadata is read.
        val url = serve(
            "/dash/catalog", "application/dash+xml",
            """<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT2S" minBufferTime="PT1S"><Period>
            <SegmentTemplate duration="2" media="/none/${'$'}Number${'$'}"/>
            ${audio.format(" lang=\"en\"", "a1", " codecs=\"ec-3\"", channels.format(6))}
            ${audio.format(" lang=\"fr\"", "a2", " codecs=\"dtse\"", channels.format(12))}
            ${audio.format("", "a3", " codecs=\"mhm1\"", "")}
            <AdaptationSet mimeType="video/mp4" frameRate="24000/1001"><Representation id="v1" codecs="dvh1.05.06" bandwidth="8000000" width="1920" height="1080"/></AdaptationSet>
            <AdaptationSet mimeType="video/mp4"><Representation id="v2" codecs="hvc1.1.6.L93.B0"/></AdaptationSet>
            </Period></MPD>"""
        )
        viewWithSurface()
        host.listen()
        initialize(url, autoPlay = false)
        assertTrue(host.await { tracks("Audio").size == 3 })
        val audioTracks = tracks("Audio")
        // The third track has no language, so its label falls back to a numbered form ending in
        // its 1-based position, 3.
        assertEquals(listOf("英语 EAC3 (杜比) 5.1声道", "法语 DTS Express 全景声", "音轨 3"), audioTracks.map { it["label"] })
        assertEquals(listOf(true, false, false), audioTracks.map { it["isDolby"] })
        assertEquals(listOf(false, true, false), audioTracks.map { it["isDTS"] })
        // Only EAC3 counts as supported, because registerFakeCodecs adds a decoder for audio/eac3
        // but none for DTS or MPEG-H.
        assertEquals(listOf(true, false, false), audioTracks.map { it["isSupported"] })
        val videoTracks = tracks("Video")
        // A frame rate of 24000/1001, about 23.976, shows as 23fps, and 8000000 bps shows as
        // 8000kbps. v2 has no size or bandwidth, so it gets the generic label.
        assertEquals(listOf("1920x1080 23fps 8000kbps", "视频轨"), videoTracks.map { it["label"] })
        // The dvh1 codec string marks v1 as both Dolby Vision and HDR.
        assertEquals(listOf(true, false), videoTracks.map { it["isDolbyVision"] })
        assertEquals(listOf(true, false), videoTracks.map { it["isHDR"] })
    }

    @Test
    fun videoTracksAreSelectedAndVideoTurnedOffAndOn() {
        viewWithSurface()
        initialize(dash(), autoPlay = false)
        assertTrue(host.await { selected("Video").size == 1 })
        assertEquals(listOf("64x48 25fps 29kbps", "64x48 25fps 20kbps"), tracks("Video").map { it["label"] })
        val other = 1 - selected("Video").single() as Int
        host.call("setVideoTrack", mapOf("index" to other))
        assertTrue(host.await { selected("Video") == listOf(other) })
        host.call("setVideoEnabled", mapOf("enabled" to false))
        assertTrue(host.await { selected("Video").isEmpty() })
        host.call("setVideoEnabled", mapOf("enabled" to true))
        assertTrue(host.await { selected("Video") == listOf(other) })
    }

    @Test
    fun subtitleTracksAreSelectedAndTurnedOff() {
        viewWithSurface()
        host.listen()
        initialize(url("/media/media.mp4"))
        assertTrue(host.await { tracks("Subtitle").size == 2 })
        // Index 0 is the off entry and is selected at start; the fixture's embedded subtitle is
        // labelled by its language, zh.
        assertEquals(listOf("关闭字幕" to true, "zh" to false), tracks("Subtitle").map { it["label"] to it["selected"] })

        host.call("setSubtitleTrack", mapOf("index" to 1))
        // Selecting index 1 makes the fixture's cue, hello, arrive in a subtitle event.
        assertEquals(listOf("hello"), host.awaitEvent("subtitle") { (it["texts"] as List<*>).isNotEmpty() }["texts"])
        assertEquals(listOf(1), selected("Subtitle"))
        host.call("setSubtitleTrack", mapOf("index" to 0))
        assertTrue(host.await { selected("Subtitle") == listOf(0) })
    }

    @Test
    fun externalSubtitleAddedWhilePlayingKeepsPositionAndPlayback() {
        viewWithSurface()
        host.listen()
        initialize(dash())
        assertTrue(host.await { (state()["position"] as Long) >= 500 })
        val position = state()["position"] as Long

        host.call("addExternalSubtitle", mapOf("url" to vtt("/ext.vtt", "ext cue"), "mimeType" to "text/vtt", "label" to "外挂", "language" to "en"))
        assertEquals(listOf("ext cue"), host.awaitEvent("subtitle") { (it["texts"] as List<*>).isNotEmpty() }["texts"])
        // The cue ends at 1.5 s: an empty list clears it.
        assertTrue(host.await { events("subtitle").map { it["texts"] }.takeLast(2) == listOf(listOf("ext cue"), emptyList<String>()) })
        assertEquals(listOf("关闭字幕", "外挂"), tracks("Subtitle").map { it["label"] })
        assertTrue(host.await { playing() })
        assertTrue(state()["position"] as Long >= position)
    }

    @Test
    fun subtitleStyleAppliesToTheRegisteredView() {
        val view = host.createView()
        host.call(
            "setSubtitleStyle",
            mapOf("fontSize" to 1.5, "textColor" to 0xFFFF0000L, "outlineWidth" to 2.0, "edgeType" to 1, "paddingBottom" to 80, "backgroundOpacity" to 0.5)
        )
        val subtitleView = (view.getView() as PlayerView).subtitleView!!
        // SubtitleView exposes no getters for these values, so its private fields are read by
        // reflection.
        fun field(name: String) = subtitleView.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(subtitleView)
        val style = field("style") as CaptionStyleCompat
        // backgroundOpacity 0.5 becomes alpha 127 on black, edgeType 1 becomes an outline edge,
        // and the foreground is expected to be white.
        assertEquals(listOf(Color.WHITE, Color.argb(127, 0, 0, 0), CaptionStyleCompat.EDGE_TYPE_OUTLINE), listOf(style.foregroundColor, style.backgroundColor, style.edgeType))
        // fontSize 1.5 scales the 0.0533 text size fraction, and paddingBottom 80 becomes a bottom
        // fraction of 0.08.
        assertEquals(0.0533f * 1.5f, field("defaultTextSize") as Float, 1e-6f)
        assertEquals(0.08f, field("bottomPaddingFraction") as Float, 1e-6f)
    }

    @Test
    fun stopKeepsThePlayerAndDisposeForgetsIt() {
        val view = viewWithSurface().getView() as PlayerView
        initialize(dash())
        assertTrue(host.await { playing() })
        val player = view.player

        // stop hides the view, detaches the player and empties its playlist, yet the manager still
        // reports initialized; play makes the view visible again, and only dispose resets
        // initialized.
        host.call("stop")
        assertEquals(View.INVISIBLE, view.visibility)
        assertNull(view.player)
        assertEquals(0, player!!.mediaItemCount)
        assertEquals(true, state()["initialized"])
        host.call("play")
        assertEquals(View.VISIBLE, view.visibility)

        host.call("dispose")
        assertEquals(false, state()["initialized"])
    }

    @Test
    fun headerInterceptorForcesIdentityAndKeepsTheRequestsOwnHeaders() {
        // The interceptor is tested on its own with a plain OkHttp client, without the player.
        val interceptor = ExoPlayerManager.HeaderInterceptor()
        val client = OkHttpClient.Builder().addInterceptor(interceptor).build()
        val url = serve("/p", "text/plain", "x")
        fun get(vararg headers: Pair<String, String>) =
            client.newCall(Request.Builder().url(url).apply { headers.forEach { header(it.first, it.second) } }.build()).execute().close()

        get("Accept-Encoding" to "gzip")
        // A header set on the request itself beats the interceptor's header of the same name. Even
        // with no interceptor headers, the first request's gzip is replaced by identity.
        interceptor.setHeaders(mapOf("X-Token" to "theirs", "accept-encoding" to "br"))
        get("X-Token" to "mine", "Accept-Encoding" to "gzip")
        // An empty map is expected to keep the previous headers, so the third request still
        // carries theirs; only clear() removes them.
        interceptor.setHeaders(emptyMap())
        get()
        interceptor.clear()
        get()
        assertEquals(listOf(null, "mine", "theirs", null), requests.map { it.getHeader("X-Token") })
        assertTrue(requests.all { it.headers.values("Accept-Encoding") == listOf("identity") })
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertSame(FlutterHost.NOT_IMPLEMENTED, host.call("bogus"))
    }
}
