/*
 * Drives the plug-in the way the Flutter engine would, for JVM tests and the example. It attaches
 * a new plug-in and then uses the handlers and view factory the plug-in registered to send calls,
 * start or cancel event streams and create views. Robolectric runs the main looper on fake time,
 * so waiting means stepping that time while background loading runs for real. Surfaces come and go
 * by invoking the holder callbacks that the platform view added.
 */
package com.example.peekpili.exoplayer

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.PlayerView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewRegistry
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Plays the Flutter engine's part for tests and the example: attaches the plug-in and calls it. */
class FlutterHost {
    val messenger = BinaryMessenger()
    val registry = PlatformViewRegistry()
    val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger, registry)
    /**
     * Attaching at construction builds the manager and registers both channels and the view
     * factory, so every other member can look them up.
     */
    val plugin = ExoPlayerPlugin().also { it.onAttachedToEngine(binding) }
    val events = CopyOnWriteArrayList<Map<*, *>>()
    val sink = Sink { events.add(it) }

    class Sink(val onEvent: (Map<*, *>) -> Unit) : EventChannel.EventSink {
        /**
         * Every event the manager sends is expected to be a map; errors and end of stream are
         * ignored.
         */
        override fun success(event: Any?) = onEvent(event as Map<*, *>)
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun endOfStream() {}
    }

    val streamHandler get() = messenger.handlers[ExoPlayerPlugin.EVENT_CHANNEL] as EventChannel.StreamHandler

    fun listen(to: EventChannel.EventSink = sink) = streamHandler.onListen(null, to)

    /** Sends a method call as Flutter's side would; returns the reply, or NOT_IMPLEMENTED. */
    fun call(method: String, args: Map<String, Any?>? = null): Any? {
        // The plug-in replies inside onMethodCall before returning, so reply is already set when
        // it is returned. An error reply throws, which fails the test.
        var reply: Any? = null
        (messenger.handlers[ExoPlayerPlugin.METHOD_CHANNEL] as MethodChannel.MethodCallHandler)
            .onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    throw IllegalStateException("$errorCode: $errorMessage")
                }
                override fun notImplemented() { reply = NOT_IMPLEMENTED }
            })
        return reply
    }

    fun createView(): PlatformView =
        registry.factories.getValue(ExoPlayerPlugin.VIEW_TYPE).create(binding.applicationContext, 0, null)

    /** Robolectric's SurfaceView holder has no Surface, so one is handed in as Android would. */
    fun surfaceCreated(view: PlatformView) {
        val fake = fakeHolder(view)
        val surface = Surface(SurfaceTexture(false))
        // Delegates everything to the fake holder except getSurface, which returns a real Surface
        // backed by a SurfaceTexture.
        val holder = object : SurfaceHolder by fake { override fun getSurface() = surface }
        // Loops over a copy, so a callback that adds or removes callbacks cannot disturb the loop.
        fake.callbacks.toList().forEach { it.surfaceCreated(holder) }
    }

    fun surfaceDestroyed(view: PlatformView) {
        val fake = fakeHolder(view)
        // The unchanged fake holder is passed because the platform view's destroy callback reads
        // no surface from it.
        fake.callbacks.toList().forEach { it.surfaceDestroyed(fake) }
    }

    private fun fakeHolder(view: PlatformView) =
        shadowOf((view.getView() as PlayerView).videoSurfaceView as SurfaceView).fakeSurfaceHolder

    /** Lets fake time pass while loading runs for real, until [done] or a real-time deadline. */
    fun await(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // The deadline is measured in real time, unlike the fake time that step advances.
            if (System.currentTimeMillis() > deadline) return false
            step()
        }
        return true
    }

    private fun step() {
        // Each step is 100 ms of fake time, so idle runs max(1, ms/100) steps: idle(0) gives one
        // step and idle(250) gives two. The real sleep below lets loader and network threads run
        // in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }

    /** Lets [ms] milliseconds of fake time pass, in steps of 100. */
    fun idle(ms: Long) = repeat(maxOf(1, ms / 100).toInt()) { step() }

    fun awaitEvent(name: String, match: (Map<*, *>) -> Boolean = { true }): Map<*, *> {
        // The failure message leaves out position events, which would otherwise flood it.
        check(await { events.any { it["event"] == name && match(it) } }) {
            "no $name event in ${events.filter { it["event"] != "position" }}"
        }
        return events.first { it["event"] == name && match(it) }
    }

    fun detach() = plugin.onDetachedFromEngine(binding)

    companion object {
        // Compared by identity, so a notImplemented reply can be told apart from a null success
        // reply.
        val NOT_IMPLEMENTED = Any()

        /** Robolectric's fake codecs stand in for the device's decoders. */
        fun registerFakeCodecs() {
            // The decoder info cache is cleared, so later queries see the codecs added here.
            MediaCodecUtil.clearDecoderInfoCache()
            for (mime in listOf("video/avc", "video/hevc", "audio/mp4a-latm", "audio/ac3", "audio/eac3", "audio/mpeg")) {
                val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
                val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format).setProfileLevels(arrayOf())
                    .apply { if (mime.startsWith("video")) setColorFormats(intArrayOf()) }.build()
                val name = "fake.$mime"
                ShadowMediaCodecList.addCodec(
                    MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities).build()
                )
                // Each decoder gets a 256 KiB buffer size and a no-op codec callback; mime types
                // not listed here, such as DTS, have no decoder at all.
                ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(256 * 1024, 0) { _, _ -> })
            }
        }
    }
}
