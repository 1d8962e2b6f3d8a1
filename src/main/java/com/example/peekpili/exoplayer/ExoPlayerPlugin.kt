/*
 * Connects Flutter to one ExoPlayerManager for each engine attachment. Attaching builds the
 * manager, routes method-channel calls to it, gives its stream handler to the event channel, and
 * registers a view factory that shares the same manager. Each method call is turned into a typed
 * manager call. Getters reply with the manager's value, other known methods reply null once the
 * manager returns, and unknown names reply notImplemented. Detaching removes both channel handlers
 * before the manager is disposed.
 */
package com.example.peekpili.exoplayer

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 插件入口：Flutter 引擎附加时创建唯一的 ExoPlayerManager，连接方法通道、事件通道和平台视图。
 */
class ExoPlayerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Flutter's side must use these same strings for its method channel, event channel and view
     * type.
     */
    companion object {
        const val METHOD_CHANNEL = "com.example.peekpili/exoplayer"
        const val EVENT_CHANNEL = "com.example.peekpili/exoplayer_events"
        const val VIEW_TYPE = "com.example.peekpili/exoplayer_view"
    }

    /**
     * Set only in onAttachedToEngine, and every other method reads it, so nothing may run before
     * attach.
     */
    private lateinit var manager: ExoPlayerManager
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        manager = ExoPlayerManager(binding.applicationContext)
        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL).apply {
            setMethodCallHandler(this@ExoPlayerPlugin)
        }
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL).apply {
            setStreamHandler(manager.eventStreamHandler)
        }
        binding.platformViewRegistry.registerViewFactory(VIEW_TYPE, ExoPlayerViewFactory(manager))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handlers are removed first, so no call or listen can reach the manager after it is
        // disposed.
        methodChannel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        manager.dispose()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Flutter's codec sends Integer, Long or Double, so every number is read as Number.
        fun number(key: String) = call.argument<Number>(key)!!
        // Required arguments use !!, so a missing one throws before the manager is called.
        // Optional ones fall back: missing headers become an empty map, a missing pendingAutoPlay
        // becomes true, and mimeType may stay null.
        when (call.method) {
            "initialize" -> manager.initialize(
                call.argument<String>("url")!!,
                call.argument<Map<String, String>>("headers") ?: emptyMap(),
                call.argument<Boolean>("pendingAutoPlay") ?: true
            )
            "play" -> manager.play()
            "pause" -> manager.pause()
            "seekTo" -> manager.seekTo(number("positionMs").toLong())
            "setVolume" -> manager.setVolume(number("volume").toFloat())
            "setPlaybackSpeed" -> manager.setPlaybackSpeed(number("speed").toFloat())
            "getCurrentState" -> return result.success(manager.getCurrentState())
            "setSubtitleStyle" -> manager.setSubtitleStyle(
                number("fontSize").toFloat(),
                number("textColor").toInt(),
                number("outlineWidth").toFloat(),
                number("edgeType").toInt(),
                number("paddingBottom").toInt(),
                number("backgroundOpacity").toFloat()
            )
            "addExternalSubtitle" -> manager.addExternalSubtitle(
                call.argument<String>("url")!!,
                call.argument<String>("mimeType"),
                call.argument<String>("label")!!,
                call.argument<String>("language")!!
            )
            "setSubtitleTrack" -> manager.setSubtitleTrack(number("index").toInt())
            "setAudioTrack" -> manager.setAudioTrack(number("index").toInt())
            "setVideoTrack" -> manager.setVideoTrack(number("index").toInt())
            "setVideoEnabled" -> manager.setVideoEnabled(call.argument<Boolean>("enabled")!!)
            "getAudioTracks" -> return result.success(manager.getAudioTracks())
            "getVideoTracks" -> return result.success(manager.getVideoTracks())
            "getSubtitleTracks" -> return result.success(manager.getSubtitleTracks())
            "stop" -> manager.stop()
            "dispose" -> manager.dispose()
            else -> return result.notImplemented()
        }
        // Only methods without a return value reach this line; getters and unknown names have
        // already replied inside the when.
        result.success(null)
    }
}
