/*
 * Runs one media3 ExoPlayer behind a Flutter platform view and reports its state to Flutter as
 * event maps. initialize first tears down any previous player. It then builds a new one with its
 * own track selector, OkHttp-backed data sources and buffer limits. It either starts the media at
 * once or parks it until a PlayerView and a ready surface are reported. Player callbacks, plus a
 * 500 ms main-thread tick that also turns counted network bytes into a speed, become maps sent
 * through the sink held by eventStreamHandler. Track lists are rebuilt from currentTracks on each
 * query, and the set*Track methods map a list index back to group and track indices to apply an
 * override.
 */
package com.example.peekpili.exoplayer

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView

import io.flutter.plugin.common.EventChannel
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Expects its public methods to be called on the main thread, since callbacks, the position tick
 * and event delivery all run through a main-looper handler and the mutable fields are read there
 * without locking.
 */
class ExoPlayerManager(private val context: Context) {

    companion object {
        /**
         * Also used by the nested HeaderInterceptor, which reaches it through the companion
         * object.
         */
        private const val TAG = "ExoPlayerManager"
        // 位置更新间隔 (毫秒)
        private const val POSITION_UPDATE_INTERVAL_MS = 500L
        // HTTP 超时配置
        private const val HTTP_CONNECT_TIMEOUT_MS = 15_000L
        /**
         * Used for both the read and the write timeout of the OkHttp client.
         */
        private const val HTTP_READ_TIMEOUT_MS = 30_000L
        // 缓冲区大小配置（优化后的默认值）
        private const val MIN_BUFFER_MS = 3_000          // 最小缓冲 3 秒
        /**
         * All four durations and the byte target are handed to DefaultLoadControl in initialize;
         * the player builds buffer up to this 30 s ceiling.
         */
        private const val MAX_BUFFER_MS = 30_000         // 最大缓冲 30 秒
        /**
         * Playback starts once 2 s of media is buffered at first start or after a seek.
         */
        private const val BUFFER_FOR_PLAYBACK_MS = 2_000 // 播放前缓冲 2 秒
        /**
         * After a stall, playback resumes once 1 s is buffered again.
         */
        private const val BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 1_000 // 重新缓冲后 1 秒
        /**
         * 15 * 1024 * 1024 = 15,728,640 bytes; because time is prioritised over size in
         * initialize, the duration thresholds still apply when this byte target is reached.
         */
        private const val TARGET_BUFFER_BYTES = 15 * 1024 * 1024         // 目标缓冲 15MB
    }

    /**
     * Readable from outside but set only by initialize and disposePlayer; null means no player
     * exists, and every method that touches it checks for that.
     */
    var player: ExoPlayer? = null
        private set
    /**
     * Recreated on each initialize. The setters call it as
     * trackSelector?.setParameters(trackSelector!!...), so the !! in the argument is only
     * evaluated when the safe call goes ahead.
     */
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Holds the single sink from the latest onListen; while it is null, sendEvent drops events.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Kept so stopPositionUpdates can remove the exact runnable that is re-posting itself.
     */
    private var positionUpdateRunnable: Runnable? = null
    /**
     * Remembered so addExternalSubtitle can rebuild the media item for the same source.
     */
    private var currentUrl: String? = null
    /**
     * Grows with each addExternalSubtitle call and is passed in full on each rebuild; initialize
     * and disposePlayer empty it.
     */
    private val externalSubtitles = mutableListOf<MediaItem.SubtitleConfiguration>()

    /**
     * Every tick and every event delivery is posted here, so they run in order on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Surface 管理 - Platform View 模式，不需要主动创建 TextureView
    // Surface 由 Flutter UI 层通过 setSurface() 方法传入
    private var pendingPlayerView: PlayerView? = null
    /**
     * Set by onSurfaceReady and cleared by onSurfaceDestroyed and by unregisterPlayerView for the
     * current view; it only gates startPendingMediaIfReady.
     */
    private var surfaceReady: Boolean = false  // Surface 是否已准备就绪

    // 待播放的媒体项（当 PlayerView 注册后播放）
    private var pendingMediaItem: MediaItem? = null
    /**
     * Paired with pendingMediaItem; disposePlayer puts it back to true.
     */
    private var pendingAutoPlay: Boolean = true

    // 网络速度统计
    // 1. BandwidthMeter: 接收数据传输回调
    private val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()

    // 2. HeaderInterceptor: 添加全局认证 header（Authorization token 等）
    //    这些 header 会被所有 HTTP 请求（m3u8 manifest + ts 分片）添加
    private val headerInterceptor = HeaderInterceptor()

    // 3. HTTP 请求日志拦截器
    private val loggingInterceptor = HttpLoggingInterceptor { message ->
        Log.d(TAG, "OkHttp: $message")
    }.apply {
        // HEADERS level logs request and response lines with their headers but no bodies; m3u8
        // bodies are logged separately by HeaderInterceptor.
        level = HttpLoggingInterceptor.Level.HEADERS
        // 认证信息不写入日志
        redactHeader("Authorization")
        // These two header values are masked in the log output.
        redactHeader("Cookie")
    }

    // 4. OkHttpClient: 用于 m3u8 manifest 和 ts 分片下载
    private val okHttpClient: OkHttpClient by lazy {
        // Built lazily on first use in initialize and then shared by every later player, so the
        // interceptor's stored headers persist across players until clear is called. The header
        // interceptor runs once per call. The logging interceptor is a network interceptor, so it
        // sees each network request, including redirect hops and headers OkHttp adds itself.
        OkHttpClient.Builder()
            .addInterceptor(headerInterceptor)  // 添加全局 header
            .addNetworkInterceptor(loggingInterceptor)
            .connectTimeout(HTTP_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(HTTP_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(HTTP_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }
    /**
     * Incremented from the data-source transfer callback and read by the main-thread tick, hence
     * an atomic counter instead of a plain field.
     */
    private val bytesTransferred = AtomicLong(0)
    /**
     * Start of the current speed window; the tick and startPendingMediaIfReady reset it.
     */
    private var lastSpeedCalculationTime = System.currentTimeMillis()
    /**
     * Counter value at the start of the window; the tick subtracts it to get the bytes for that
     * window.
     */
    private var lastBytesTransferred = 0L
    /**
     * Last computed speed; the tick reports it unchanged between recalculations.
     */
    private var currentNetworkSpeed = 0L  // 字节/秒

    // 2. TransferListener: 用于实时统计传输的字节数（初始化时设置，仅作统计）
    private val networkSpeedListener = object : TransferListener {
        override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

        override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

        override fun onBytesTransferred(
            source: DataSource,
            dataSpec: DataSpec,
            isNetwork: Boolean,
            bytes: Int
        ) {
            // Only network transfers with a positive count add to the total, so reads from local
            // or cached sources do not raise the reported speed.
            if (isNetwork && bytes > 0) {
                bytesTransferred.addAndGet(bytes.toLong())
            }
        }

        override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    }

    /**
     * Must be registered on an EventChannel by the caller. A new listen replaces the previous
     * sink, and a cancel drops it.
     */
    val eventStreamHandler = object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            eventSink = events
            Log.d(TAG, "EventChannel 已连接")
        }

        override fun onCancel(arguments: Any?) {
            eventSink = null
            Log.d(TAG, "EventChannel 已断开")
        }
    }

    // 全局认证 Header 拦截器（用于添加 Authorization token 等）
    class HeaderInterceptor : Interceptor {
        /**
         * Written by setHeaders and clear from the caller's thread and read inside intercept on
         * OkHttp's threads, so the field is volatile and always replaced by a whole new map.
         */
        @Volatile
        private var currentHeaders: Map<String, String>? = null

        /**
         * An empty map is ignored, which leaves any headers set earlier in place. disposePlayer
         * clears them before each initialize.
         */
        fun setHeaders(headers: Map<String, String>) {
            if (headers.isNotEmpty()) {
                // 确保 Accept-Encoding: identity 优先级最高
                val headersWithIdentity = headers.toMutableMap()
                // For example {"accept-encoding": "gzip", "Authorization": "x"} is stored as
                // {"Authorization": "x", "Accept-Encoding": "identity"}.
                headersWithIdentity["Accept-Encoding"] = "identity"
                headersWithIdentity.remove("accept-encoding")
                // Stores an immutable copy, so later changes to the caller's map do not reach
                // requests.
                currentHeaders = headersWithIdentity.toMap()
                Log.d(TAG, "HeaderInterceptor: 设置了 ${headersWithIdentity.size} 个全局 header (Accept-Encoding=identity)")
            }
        }

        fun clear() {
            currentHeaders = null
            Log.d(TAG, "HeaderInterceptor: 已清除全局 header")
        }

        /**
         * Works in two branches. With stored headers, it fills in the missing ones and forces
         * identity encoding. Without them, it only forces identity encoding. Either way the m3u8
         * body may be logged before the response is returned.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            // Read once into a local, so a concurrent clear cannot change the map during the loop
            // below.
            val headers = currentHeaders

            if (headers != null && headers.isNotEmpty()) {
                val newRequestBuilder = originalRequest.newBuilder()

                for ((key, value) in headers) {
                    // Accept-Encoding always overrides. Any other stored header is added only if
                    // the request lacks it. Headers already set on the request by the data source
                    // therefore keep their values.
                    if (key == "Accept-Encoding") {
                        // Accept-Encoding: identity 必须显式添加，覆盖任何现有值
                        newRequestBuilder.header(key, value)
                    } else if (originalRequest.header(key) == null) {
                        // For example, if the request already carries Referer, the stored Referer
                        // is skipped, while a stored Authorization missing from the request is
                        // added.
                        newRequestBuilder.header(key, value)
                    }
                }

                val newRequest = newRequestBuilder.build()
                Log.d(TAG, "HeaderInterceptor: 为 ${originalRequest.url} 添加了 ${headers.size} 个 header")

                // The log line above counts the stored headers, not how many were actually added.
                val response = chain.proceed(newRequest)
                logM3u8Content(originalRequest.url.toString(), response)
                return response
            }

            // 没有额外 header 时，确保 Accept-Encoding: identity 仍被发送
            val identityRequest = originalRequest.newBuilder()
                .header("Accept-Encoding", "identity")
                .build()
            // Identity is sent even without stored headers. Because the request names an encoding,
            // OkHttp neither adds gzip nor unzips the body, so the player receives the server's
            // bytes as sent.
            val response = chain.proceed(identityRequest)
            logM3u8Content(originalRequest.url.toString(), response)
            return response
        }

        /**
         * Only URLs containing ".m3u8" are logged. The whole body is pulled into the source's
         * buffer and a clone of that buffer is read. This leaves the original bytes unconsumed for
         * the player, but puts the full playlist in memory.
         */
        private fun logM3u8Content(url: String, response: Response): Response {
            // 仅记录 m3u8 请求的响应体内容
            if (!url.contains(".m3u8")) return response
            try {
                // response body 只能读取一次，需要先缓存
                val body = response.body
                val source = body?.source()
                source?.request(Long.MAX_VALUE)
                val buffer = source?.buffer?.clone()
                // Reading the clone drains only the copy; the buffered playlist stays in the
                // response body.
                val content = buffer?.readUtf8()
                if (content != null) {
                    Log.d(TAG, "=== M3U8 内容开始 ($url) ===")
                    for (line in content.lines()) {
                        Log.d(TAG, "M3U8: $line")
                    }
                    Log.d(TAG, "=== M3U8 内容结束 ===")
                }
                return response
            } catch (e: Exception) {
                // A failed read is logged and the response is still returned, so the request
                // itself does not fail here.
                Log.w(TAG, "读取 m3u8 内容失败: ${e.message}")
                return response
            }
        }
    }

    /**
     * 注册 PlayerView（由 ExoPlayerPlatformView 创建时调用）
     */
    fun registerPlayerView(playerView: PlayerView) {
        // 如果已经绑定到不同的 PlayerView，先解绑旧的
        pendingPlayerView?.let { oldView ->
            if (oldView != playerView) {
                // Detaching the old view means only one view holds the player at a time.
                oldView.player = null
            }
        }

        pendingPlayerView = playerView
        // Undoes the INVISIBLE set by stop.
        playerView.visibility = android.view.View.VISIBLE

        // 如果播放器已存在，立即绑定
        val currentPlayer = player
        // If a player exists it is bound at once. Pending media starts only if the surface is
        // already ready; otherwise onSurfaceReady starts it later.
        if (currentPlayer != null) {
            playerView.player = currentPlayer
            Log.d(TAG, "PlayerView 已绑定到现有播放器 (surfaceReady=$surfaceReady)")

            // Surface 已就绪时直接检查并开始播放
            if (surfaceReady) {
                startPendingMediaIfReady()
            }
        } else {
            // No player yet: initialize binds this view once it builds one.
            playerView.player = null
            Log.d(TAG, "PlayerView 已注册，等待播放器初始化")
        }
    }

    /**
     * 注销 PlayerView（由 ExoPlayerPlatformView 销毁时调用）
     */
    fun unregisterPlayerView(playerView: PlayerView) {
        // Only the currently registered view resets state. A stale view unregistered after a newer
        // one registered leaves surfaceReady and the new view alone.
        if (pendingPlayerView == playerView) {
            pendingPlayerView = null
            surfaceReady = false
        }
        playerView.player = null
    }

    /**
     * Surface 就绪时调用
     */
    fun onSurfaceReady() {
        // Marks readiness first, so the check below can pass.
        surfaceReady = true
        Log.d(TAG, "onSurfaceReady: Surface 真正就绪")
        // Starts any parked media; does nothing if initialize has not run or already started it.
        startPendingMediaIfReady()
    }

    /**
     * Surface 销毁时调用
     */
    fun onSurfaceDestroyed() {
        // Only clears the flag; playback is not paused and the player's surface is not cleared
        // here.
        surfaceReady = false
        Log.d(TAG, "onSurfaceDestroyed: Surface 已销毁")
    }

    /**
     * 检查并开始待播放的媒体
     */
    private fun startPendingMediaIfReady() {
        // Runs only when pending media, a player and a ready surface are all present; with any one
        // missing, it logs and waits for the next call.
        val mediaItem = pendingMediaItem
        val currentPlayer = player

        if (mediaItem != null && currentPlayer != null && surfaceReady) {
            Log.d(TAG, "条件满足，开始加载待处理的媒体")

            // 重置网络速度统计
            bytesTransferred.set(0)
            // Resets the speed counters, so the first tick after loading does not count bytes from
            // an earlier load.
            lastBytesTransferred = 0
            lastSpeedCalculationTime = System.currentTimeMillis()
            currentNetworkSpeed = 0

            currentPlayer.setMediaItem(mediaItem)
            currentPlayer.prepare()
            if (pendingAutoPlay) {
                currentPlayer.play()
            }
            // Cleared after loading, so a later registerPlayerView or onSurfaceReady does not load
            // the same item again.
            pendingMediaItem = null
        } else {
            // Logs which of the three conditions were met.
            Log.d(TAG, "startPendingMediaIfReady: 条件不满足 (mediaItem=${mediaItem != null}, player=${currentPlayer != null}, surfaceReady=$surfaceReady)")
        }
    }

    /**
     * 初始化播放器
     */
    fun initialize(url: String, headers: Map<String, String>, autoPlay: Boolean = true) {
        // Any earlier player is fully released first, which also clears the interceptor's headers
        // before this call's headers are applied.
        Log.d(TAG, "初始化播放器: $url")
        disposePlayer()

        // Stored so addExternalSubtitle can rebuild this source; subtitles from the previous
        // source are dropped.
        currentUrl = url
        externalSubtitles.clear()

        // 创建 TrackSelector 以支持音轨和字幕切换
        trackSelector = DefaultTrackSelector(context).apply {
            // Requests tunneled playback and lifts channel, bitrate and size caps. Forcing the
            // highest supported bitrate makes adaptive streams stay on their top playable variant.
            setParameters(
                buildUponParameters()
                    .setTunnelingEnabled(true)
                    // 不限制任何参数，让 ExoPlayer 自动协商最佳配置
                    .setMaxAudioChannelCount(Int.MAX_VALUE)
                    .setMaxAudioBitrate(Int.MAX_VALUE)
                    .setMaxVideoBitrate(Int.MAX_VALUE)
                    .setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
                    .setForceHighestSupportedBitrate(true)
            )
        }

        // 使用 NextRenderersFactory 获取扩展解码器支持（FFmpeg 等）
        // 解码器选择逻辑（内置优先 + FFmpeg 兜底）：
        // EXTENSION_RENDERER_MODE_ON = 启用 FFmpeg 解码器，排在内置解码器之后
        // setEnableDecoderFallback(true) = 解码器初始化失败时尝试下一个解码器
        val renderersFactory = NextRenderersFactory(context).apply {
            // With fallback on, a decoder that fails to initialise is skipped for the next
            // candidate.
            setEnableDecoderFallback(true)
            // MODE_ON keeps extension renderers available but ranked after the built-in ones.
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        }

        // 传输监听器，同时转发给 BandwidthMeter 和字节统计
        val transferListener = object : TransferListener {
            // Each callback is forwarded to both the bandwidth meter and the byte counter, so one
            // listener on the data source feeds both.
            override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                bandwidthMeter.onTransferInitializing(source, dataSpec, isNetwork)
                networkSpeedListener.onTransferInitializing(source, dataSpec, isNetwork)
            }

            override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                bandwidthMeter.onTransferStart(source, dataSpec, isNetwork)
                networkSpeedListener.onTransferStart(source, dataSpec, isNetwork)
            }

            override fun onBytesTransferred(
                source: DataSource,
                dataSpec: DataSpec,
                isNetwork: Boolean,
                bytes: Int
            ) {
                bandwidthMeter.onBytesTransferred(source, dataSpec, isNetwork, bytes)
                networkSpeedListener.onBytesTransferred(source, dataSpec, isNetwork, bytes)
            }

            override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                bandwidthMeter.onTransferEnd(source, dataSpec, isNetwork)
                networkSpeedListener.onTransferEnd(source, dataSpec, isNetwork)
            }
        }

        // 设置全局认证 header
        if (headers.isNotEmpty()) {
            // An empty map sets nothing, so after disposePlayer the interceptor adds only the
            // identity encoding.
            headerInterceptor.setHeaders(headers)
            Log.d(TAG, "已设置 ${headers.size} 个全局认证 header")
        }

        // 创建 OkHttpDataSource Factory，使用自定义的 OkHttpClient（带 Header 拦截器）
        // 这样 m3u8 manifest 和 ts 分片下载时都会添加全局 header
        val okHttpDataSourceFactory = OkHttpDataSource.Factory(okHttpClient).apply {
            // The same headers go on every request as default properties. The interceptor then
            // finds them present and only forces Accept-Encoding to identity.
            setDefaultRequestProperties(headers)
            setTransferListener(transferListener)
        }
        // DefaultDataSource routes http(s) URIs to the OkHttp factory and handles local schemes
        // such as file, asset and content itself.
        val httpDataSourceFactory = DefaultDataSource.Factory(context, okHttpDataSourceFactory)

        // 使用 DefaultExtractorsFactory，启用 TS 提取器优化
        val defaultExtractorsFactory = DefaultExtractorsFactory().apply {
            // 启用 HDMV DTS 音频流解析
            setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS)
            // 更大的 TS 时间戳搜索范围
            setTsExtractorTimestampSearchBytes(1128000) // 1.1M
        }

        // 针对 HLS 直播流和视频网站优化的缓冲配置
        val loadControl = DefaultLoadControl.Builder()
            // 使用优化的缓冲区大小
            .setBufferDurationsMs(
                MIN_BUFFER_MS,
                MAX_BUFFER_MS,
                BUFFER_FOR_PLAYBACK_MS,
                BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
            )
            .setTargetBufferBytes(TARGET_BUFFER_BYTES)
            .setPrioritizeTimeOverSizeThresholds(true)
            // 保留 5 秒回退缓冲
            .setBackBuffer(5_000, true)
            .build()

        // 创建 MediaSourceFactory，自动检测 HLS
        val mediaSourceFactory = DefaultMediaSourceFactory(httpDataSourceFactory, defaultExtractorsFactory)

        // Passing true with the audio attributes lets the player manage audio focus. Handling
        // noisy audio makes it pause when output becomes noisy, such as when headphones are
        // unplugged.
        player = ExoPlayer.Builder(context, renderersFactory)
            .setTrackSelector(trackSelector!!)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .setAudioAttributes(getAudioAttributes(), true)
            .setHandleAudioBecomingNoisy(true)
            .build()

        // 如果有待注册的 PlayerView，自动绑定播放器
        pendingPlayerView?.let { playerView ->
            playerView.player = player
            // Binding happens only if a view was registered before this initialize.
            Log.d(TAG, "播放器创建后自动绑定 PlayerView (pendingPlayerView存在)")
        } ?: run {
            // Without a view, the media is parked below until a view and surface appear.
            Log.w(TAG, "警告: 播放器创建时 pendingPlayerView 为 null，视频可能无法渲染！请确保 SurfaceView 已创建")
        }

        // Each callback only builds a map and calls sendEvent, which posts it to the main handler.
        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Unknown states are reported as "unknown" rather than dropped.
                val stateStr = when (playbackState) {
                    Player.STATE_IDLE -> "idle"
                    Player.STATE_BUFFERING -> "buffering"
                    Player.STATE_READY -> "ready"
                    Player.STATE_ENDED -> "ended"
                    else -> "unknown"
                }
                sendEvent(mapOf("event" to "playbackState", "state" to stateStr))

                // 播放完成时发送 completed 事件
                if (playbackState == Player.STATE_ENDED) {
                    // At the end of media two events go out in order: playbackState "ended", then
                    // "completed".
                    sendEvent(mapOf("event" to "completed"))
                }
            }

            // The error code is the media3 PlaybackException error code, sent as an int.
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "播放错误: ${error.message}", error)
                sendEvent(
                    mapOf(
                        "event" to "error",
                        "code" to error.errorCode,
                        "message" to (error.message ?: "未知错误")
                    )
                )
            }

            // Fires on both play/pause and stalls, so it can differ from the requested play state.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                sendEvent(mapOf("event" to "isPlaying", "value" to isPlaying))
            }

            // Sizes are reported in pixels as decoded, before any pixel-aspect adjustment.
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                sendEvent(
                    mapOf(
                        "event" to "videoSize",
                        "width" to videoSize.width,
                        "height" to videoSize.height
                    )
                )
            }

            // Lists are rebuilt from player.currentTracks, not from the tracks argument, and each
            // list carries the index that the matching set*Track method expects.
            override fun onTracksChanged(tracks: Tracks) {
                // 发送音轨、字幕和视频轨变化事件
                sendEvent(
                    mapOf(
                        "event" to "tracksChanged",
                        "audioTracks" to getAudioTracks(),
                        "videoTracks" to getVideoTracks(),
                        "subtitleTracks" to getSubtitleTracks()
                    )
                )
            }

            // Cues without text, such as bitmap subtitles, are dropped by mapNotNull.
            override fun onCues(cueGroup: CueGroup) {
                // 发送字幕文本更新事件
                val cueTexts = cueGroup.cues.mapNotNull { it.text?.toString() }
                // An empty cue group sends an empty list, so the receiver clears the last text.
                sendEvent(
                    mapOf(
                        "event" to "subtitle",
                        "texts" to cueTexts
                    )
                )
            }
        })

        // 启动位置更新
        startPositionUpdates()

        // 构建 MediaItem（根据 URL 检测流格式）
        val mediaItem = buildMediaItem(url)

        // 检查是否已有注册的 PlayerView，如果有则直接播放
        if (pendingPlayerView != null) {
            // Starts when a view is registered, whether or not onSurfaceReady has been called.
            Log.d(TAG, "Surface 已准备好，直接开始播放")
            player?.setMediaItem(mediaItem)
            player?.prepare()
            if (autoPlay) {
                player?.play()
            }
        } else {
            // The parked item and auto-play flag are used by startPendingMediaIfReady.
            Log.d(TAG, "Surface 未准备好，等待 PlayerView 创建后再播放")
            // 保存待播放的媒体项，等待 PlayerView 注册后播放
            pendingMediaItem = mediaItem
            pendingAutoPlay = autoPlay
        }
    }

    /**
     * 播放
     */
    fun play() {
        // 确保 PlayerView 可见
        pendingPlayerView?.visibility = android.view.View.VISIBLE
        // Restores the view that stop hid, then resumes the player if there is one.
        player?.play()
    }

    /**
     * 暂停
     */
    fun pause() {
        player?.pause()
    }

    /**
     * 跳转
     */
    fun seekTo(positionMs: Long) {
        // Position is in milliseconds within the current media item.
        player?.seekTo(positionMs)
    }

    /**
     * 设置音量 (0.0-1.0)
     */
    fun setVolume(volume: Float) {
        // Clamped to 0..1: for example 1.3 becomes 1.0 and -0.2 becomes 0.0.
        val clampedVolume = when {
            volume < 0f -> 0f
            volume > 1f -> 1f
            else -> volume
        }
        player?.volume = clampedVolume
    }

    /**
     * 设置播放速度
     */
    fun setPlaybackSpeed(speed: Float) {
        // The speed is passed through as given.
        player?.setPlaybackSpeed(speed)
    }

    /**
     * 获取当前状态
     */
    fun getCurrentState(): Map<String, Any?> {
        // Without a player, this fixed map is returned; it lacks the volume and video size keys.
        val currentPlayer = player ?: return mapOf<String, Any?>(
            "initialized" to false,
            "position" to 0L,
            "duration" to 0L,
            "buffered" to 0L,
            "isPlaying" to false,
            "playbackSpeed" to 1.0f
        )

        val duration = currentPlayer.duration
        // An unknown duration comes back negative (C.TIME_UNSET) and is reported as 0.
        val validDuration = if (duration < 0) 0L else duration

        return mapOf<String, Any?>(
            "initialized" to true,
            "position" to currentPlayer.currentPosition,
            "duration" to validDuration,
            "buffered" to currentPlayer.bufferedPosition,
            "isPlaying" to currentPlayer.isPlaying,
            "playbackSpeed" to currentPlayer.playbackParameters.speed,
            "volume" to currentPlayer.volume,
            "videoWidth" to currentPlayer.videoSize.width,
            "videoHeight" to currentPlayer.videoSize.height
        )
    }

    /**
     * 设置字幕样式 - ExoPlayer 版本
     * 允许在播放过程中动态调整字幕样式，无需重新初始化播放器
     *
     * @param fontSize 字体大小倍数
     * @param textColor 文字颜色（当前未使用）
     * @param outlineWidth 描边宽度（当前未使用）
     * @param edgeType 边缘类型（当前未使用）
     * @param paddingBottom 底部边距（千分比）
     * @param backgroundOpacity 背景透明度 (0.0-1.0)
     */
    fun setSubtitleStyle(
        fontSize: Float,
        textColor: Int,
        outlineWidth: Float,
        edgeType: Int,
        paddingBottom: Int,
        backgroundOpacity: Float
    ) {
        // 更新内置 SubtitleView 的样式
        pendingPlayerView?.subtitleView?.let { subtitleView ->
            subtitleView.apply {
                // Applied only when a view with a subtitle view is registered; otherwise the call
                // does nothing. The text colour, edge type and outline are fixed here, and
                // backgroundOpacity 0.5 gives alpha (0.5 * 255).toInt() = 127 on black.
                setStyle(
                    CaptionStyleCompat(
                        Color.WHITE,            // foregroundColor - 白色字体
                        Color.argb((backgroundOpacity * 255).toInt(), 0, 0, 0), // backgroundColor - 背景透明度
                        Color.TRANSPARENT,      // windowColor - 窗口背景色，透明
                        CaptionStyleCompat.EDGE_TYPE_OUTLINE, // edgeType - 描边
                        Color.BLACK,            // edgeColor - 黑色边框
                        null                    // typeface - 使用默认字体
                    )
                )
                // For example, fontSize 1.5 gives about 0.08 of the view height.
                setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * fontSize) // 标准字体大小 * 缩放
                // paddingBottom is in thousandths of the view height, so 50 gives a fraction of
                // 0.05.
                setBottomPaddingFraction(paddingBottom / 1000f)
            }
            Log.d(TAG, "字幕样式已更新: fontSize=$fontSize, bgOpacity=$backgroundOpacity, paddingB=$paddingBottom")
        }
    }

    /**
     * 添加外挂字幕 - ExoPlayer 版本
     * 将外挂字幕添加到播放器的字幕轨道中
     *
     * @param url 字幕 URL
     * @param mimeType 字幕 MIME 类型 (如 "application/x-subrip", "text/vtt")
     * @param label 字幕显示标签
     * @param language 字幕语言代码 (如 "zh", "en")
     */
    fun addExternalSubtitle(
        url: String,
        mimeType: String?,
        label: String,
        language: String
    ) {
        // ExoPlayer 需要通过 MediaItem 来添加外挂字幕
        // 由于 MediaItem 已经在播放，这里需要重新设置带字幕的 MediaSource

        val subtitleConfiguration = MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
            .setMimeType(mimeType ?: "application/x-subrip")
            .setLabel(label)
            .setLanguage(language)
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            .build()

        // The new track is appended to every earlier external track, so each rebuild carries all
        // of them.
        externalSubtitles.add(subtitleConfiguration)

        // 重新构建 MediaItem 并添加字幕
        val currentUrl = currentUrl
        // Without a current URL, the configuration is only stored, and the next initialize clears
        // it.
        if (currentUrl != null) {
            // Position and play state are taken before the item is replaced, because setMediaItem
            // resets both.
            val currentPosition = player?.currentPosition ?: 0L
            val wasPlaying = player?.isPlaying ?: false

            // The rebuilt item keeps the MIME type that buildMediaItem sets for the URL.
            val newMediaItem = buildMediaItem(currentUrl).buildUpon()
                .setSubtitleConfigurations(externalSubtitles)
                .build()

            // Replacing the item reloads the source; prepare, seek and play then restore the
            // earlier position and play state.
            player?.setMediaItem(newMediaItem)
            player?.prepare()
            player?.seekTo(currentPosition)
            if (wasPlaying) {
                player?.play()
            }
        }

        Log.d(TAG, "添加外挂字幕: $label")
    }

    /**
     * 设置字幕轨道
     */
    fun setSubtitleTrack(index: Int) {
        // Index 0 matches the "off" entry that getSubtitleTracks always puts first; it disables
        // the text type instead of choosing a track.
        if (index == 0) {
            // 关闭字幕
            trackSelector?.setParameters(
                trackSelector!!.buildUponParameters()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            )
            Log.d(TAG, "关闭字幕")
            return
        }

        // Rebuilds the list, so index means the same thing as in the last list sent to Flutter.
        val subtitles = getSubtitleTracks()
        if (index >= 0 && index < subtitles.size) {
            val subtitle = subtitles[index]
            val groupIndex = subtitle["groupIndex"] as? Int ?: return
            val trackIndex = subtitle["trackIndex"] as? Int ?: return

            // Guards against the "off" entry's -1, which carries no group.
            if (groupIndex < 0) return

            val tracks = player?.currentTracks ?: return
            // Re-reads the live track groups, since the list may be out of date.
            val group = tracks.groups.getOrNull(groupIndex) ?: return

            // Turns the text type back on, in case index 0 turned it off, and overrides it to this
            // track. setOverrideForType replaces any earlier text override.
            trackSelector?.setParameters(
                trackSelector!!.buildUponParameters()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(
                        TrackSelectionOverride(group.mediaTrackGroup, trackIndex)
                    )
            )

            Log.d(TAG, "切换字幕轨: index=$index")
        }
    }

    /**
     * 设置音频轨道
     */
    fun setAudioTrack(index: Int) {
        // Same lookup as setSubtitleTrack, but with no "off" entry and no change to disabled track
        // types.
        val audioTracks = getAudioTracks()
        if (index >= 0 && index < audioTracks.size) {
            val track = audioTracks[index]
            val groupIndex = track["groupIndex"] as? Int ?: return
            val trackIndex = track["trackIndex"] as? Int ?: return

            val tracks = player?.currentTracks ?: return
            val group = tracks.groups.getOrNull(groupIndex) ?: return

            trackSelector?.setParameters(
                trackSelector!!.buildUponParameters()
                    .setOverrideForType(
                        TrackSelectionOverride(group.mediaTrackGroup, trackIndex)
                    )
            )

            Log.d(TAG, "切换音轨: index=$index, groupIndex=$groupIndex, trackIndex=$trackIndex")
        }
    }

    /**
     * 获取音频轨道列表
     */
    fun getAudioTracks(): List<Map<String, Any?>> {
        val list = mutableListOf<Map<String, Any?>>()
        // Returns an empty list when no player exists.
        val tracks = player?.currentTracks ?: return list

        for (groupIndex in tracks.groups.indices) {
            val group = tracks.groups[groupIndex]
            // Only audio groups are listed; the list index is independent of the group index.
            if (group.type != C.TRACK_TYPE_AUDIO) continue

            // Index is the list size before adding. For example, audio groups of 2 and 1 tracks
            // yield indices 0, 1, 2, and setAudioTrack expects that same numbering.
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                val codecName = getCodecDisplayName(format.codecs)
                val channelName = getChannelDisplayName(format.channelCount)
                val isSupported = group.isTrackSupported(trackIndex)

                // 构建标签
                val label = format.label ?: buildAudioLabel(format, list.size)

                // isSupported comes from the player's track support check and is reported, not
                // used to hide tracks.
                list.add(
                    mapOf(
                        "index" to list.size,
                        "groupIndex" to groupIndex,
                        "trackIndex" to trackIndex,
                        "label" to label,
                        "language" to (format.language ?: ""),
                        "codec" to (format.codecs ?: ""),
                        "codecName" to codecName,
                        "channels" to format.channelCount,
                        "channelName" to channelName,
                        "sampleRate" to format.sampleRate,
                        "bitrate" to format.bitrate,
                        "selected" to group.isTrackSelected(trackIndex),
                        "isDolby" to isDolbyAudio(format.codecs),
                        "isDTS" to isDTSAudio(format.codecs),
                        "isSupported" to isSupported
                    )
                )
            }
        }
        return list
    }

    /**
     * 获取字幕轨道列表
     */
    fun getSubtitleTracks(): List<Map<String, Any?>> {
        // Without a player, the list is empty and does not even contain the "off" entry.
        val list = mutableListOf<Map<String, Any?>>()
        val tracks = player?.currentTracks ?: return list

        // 添加"关闭字幕"选项
        list.add(
            mapOf(
                "index" to 0,
                "groupIndex" to -1,
                "trackIndex" to -1,
                "label" to "关闭字幕",
                "language" to "",
                "selected" to !hasSelectedSubtitle()
            )
        )

        // Real text tracks follow the "off" entry, so their indices start at 1.
        for (groupIndex in tracks.groups.indices) {
            val group = tracks.groups[groupIndex]
            if (group.type != C.TRACK_TYPE_TEXT) continue

            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                list.add(
                    mapOf(
                        "index" to list.size,
                        "groupIndex" to groupIndex,
                        "trackIndex" to trackIndex,
                        "label" to (format.label ?: format.language ?: "字幕 ${list.size}"),
                        "language" to (format.language ?: ""),
                        "mimeType" to (format.sampleMimeType ?: ""),
                        "selected" to group.isTrackSelected(trackIndex)
                    )
                )
            }
        }
        return list
    }

    /**
     * 检查是否有选中的字幕
     */
    private fun hasSelectedSubtitle(): Boolean {
        // True as soon as any track in any text group is selected.
        val tracks = player?.currentTracks ?: return false
        for (group in tracks.groups) {
            if (group.type == C.TRACK_TYPE_TEXT) {
                for (i in 0 until group.length) {
                    if (group.isTrackSelected(i)) return true
                }
            }
        }
        return false
    }

    /**
     * 停止
     */
    fun stop() {
        // 解绑 PlayerView
        pendingPlayerView?.player = null
        pendingPlayerView?.visibility = android.view.View.INVISIBLE

        // 停止播放
        player?.clearVideoSurface()
        player?.stop()
        player?.clearMediaItems()

        Log.d(TAG, "播放器已停止")
    }

    /**
     * 释放资源
     */
    fun dispose() {
        // Drops the view reference as well, which disposePlayer alone does not do. The event sink
        // is left in place.
        Log.d(TAG, "释放播放器资源")
        pendingPlayerView?.player = null
        pendingPlayerView = null
        disposePlayer()
    }

    /**
     * Stops the tick before releasing, then resets every per-player field, so a later initialize
     * starts from defaults.
     */
    private fun disposePlayer() {
        stopPositionUpdates()
        player?.release()
        player = null
        trackSelector = null
        currentUrl = null
        externalSubtitles.clear()
        pendingMediaItem = null
        // Restores the default so a later initialize without a view starts from known state.
        pendingAutoPlay = true
        // 清除全局 header，避免影响下一个视频
        headerInterceptor.clear()
    }

    /**
     * Checks HLS first, then DASH, then RTSP, using lowercased substring tests. For example
     * ".../manifest.mpd" gets the DASH type, ".../movie.mkv" falls through to fromUri, and the
     * source factory infers its type.
     */
    private fun buildMediaItem(url: String): MediaItem {
        val uri = Uri.parse(url)

        // 检测流格式
        val lowerUrl = url.lowercase()
        // Any URL containing "m3u8", or with "/hls/" in its path, is treated as HLS.
        val isHLS = lowerUrl.contains(".m3u8") ||
                    lowerUrl.contains("m3u8") ||  // 包含m3u8的URL
                    lowerUrl.contains("/hls/") ||
                    lowerUrl.contains("type=m3u8")
        val isDash = lowerUrl.contains(".mpd") ||
                     lowerUrl.contains("/dash/")
        val isRTSP = lowerUrl.startsWith("rtsp://")

        return when {
            // HLS 流 - 使用官方 ExoPlayer HLS 支持
            isHLS -> {
                Log.d(TAG, "检测到 HLS 流，使用 HLS 解析")
                MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType("application/x-mpegURL")
                    .build()
            }
            // DASH 流 - 使用官方 ExoPlayer DASH 支持
            isDash -> {
                Log.d(TAG, "检测到 DASH 流，使用 DASH 解析")
                MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType("application/dash+xml")
                    .build()
            }
            // RTSP 流 - 使用官方 ExoPlayer RTSP 支持
            isRTSP -> {
                Log.d(TAG, "检测到 RTSP 流，使用 RTSP 解析")
                MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType("application/x-rtsp")
                    .build()
            }
            else -> {
                // 其他格式使用默认 MediaItem
                Log.d(TAG, "使用默认解析方式")
                MediaItem.fromUri(uri)
            }
        }
    }

    /**
     * Cancels any earlier chain first, so only one tick loop runs.
     */
    private fun startPositionUpdates() {
        stopPositionUpdates()

        // 重置网络速度统计
        bytesTransferred.set(0)
        // Starts a fresh speed window.
        lastBytesTransferred = 0
        lastSpeedCalculationTime = System.currentTimeMillis()
        currentNetworkSpeed = 0

        val runnable = object : Runnable {
            override fun run() {
                player?.let { currentPlayer ->
                    // 计算网络速度（每 500 毫秒更新一次）
                    val now = System.currentTimeMillis()
                    // For example, 300,000 bytes over 600 ms gives 300000 * 1000 / 600 = 500,000
                    // bytes per second.
                    val timeDelta = now - lastSpeedCalculationTime
                    // A tick that lands before a full interval has passed keeps the previous
                    // speed, and the next tick averages over the longer span.
                    if (timeDelta >= POSITION_UPDATE_INTERVAL_MS) {
                        val currentBytes = bytesTransferred.get()
                        val bytesDelta = currentBytes - lastBytesTransferred
                        // 计算速度（字节/秒）
                        currentNetworkSpeed = if (timeDelta > 0 && bytesDelta > 0) {
                            (bytesDelta * 1000 / timeDelta)
                        } else {
                            // No new bytes in the window reports 0 rather than keeping the old
                            // speed.
                            0L
                        }
                        lastBytesTransferred = currentBytes
                        lastSpeedCalculationTime = now
                    }

                    val duration = currentPlayer.duration
                    // Unknown duration is reported as 0, as in getCurrentState.
                    val validDuration = if (duration < 0) 0L else duration
                    sendEvent(
                        mapOf(
                            "event" to "position",
                            "position" to currentPlayer.currentPosition,
                            "duration" to validDuration,
                            "buffered" to currentPlayer.bufferedPosition,
                            "networkSpeed" to currentNetworkSpeed
                        )
                    )
                }

                // Re-posts even when the player is null, so the loop only ends through
                // stopPositionUpdates.
                handler.postDelayed(this, POSITION_UPDATE_INTERVAL_MS)
            }
        }
        positionUpdateRunnable = runnable
        // The first tick runs as soon as the main thread is free, not after a delay.
        handler.post(runnable)
    }

    private fun stopPositionUpdates() {
        // Removes only the tracked runnable; events it already posted to the handler still run.
        positionUpdateRunnable?.let { handler.removeCallbacks(it) }
        positionUpdateRunnable = null
    }

    private fun sendEvent(data: Map<String, Any>) {
        // The sink is read when the posted block runs, so events queued before a cancel are
        // dropped.
        handler.post {
            eventSink?.success(data)
        }
    }

    /**
     * Declares movie content for media use and opts out of capture by other apps.
     */
    private fun getAudioAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_NONE)
            .build()
    }

    /**
     * 获取 Codec 显示名称
     */
    private fun getCodecDisplayName(codecs: String?): String? {
        // Null or empty codec strings give null. The matches ignore case and are tried in order,
        // so "mp4a.40.2" misses "aac" and reaches the "mp4a" branch, reporting AAC.
        if (codecs == null || codecs.isEmpty()) return null

        return when {
            // 杜比系列
            codecs.contains("ac-3", true) -> "AC3"
            codecs.contains("ec-3", true) || codecs.contains("eac3", true) -> "EAC3 (杜比)"
            codecs.contains("ac-4", true) -> "AC4 (杜比全景声)"
            codecs.contains("mlpa", true) -> "TrueHD"
            // DTS 系列
            codecs.contains("dtsc", true) -> "DTS"
            codecs.contains("dtsh", true) -> "DTS-HD"
            codecs.contains("dtse", true) -> "DTS Express"
            codecs.contains("dtsl", true) -> "DTS-HD MA"
            // 其他
            codecs.contains("opus", true) -> "Opus"
            codecs.contains("flac", true) -> "FLAC"
            codecs.contains("aac", true) -> "AAC"
            codecs.contains("mp3", true) -> "MP3"
            codecs.contains("mp4a", true) -> "AAC"
            codecs.contains("vorbis", true) -> "Vorbis"
            else -> null
        }
    }

    /**
     * 获取声道显示名称
     */
    private fun getChannelDisplayName(channelCount: Int): String? {
        // 6 gives 5.1, 10 falls in the 9..16 range, 3 gives "3声道", and 0 or negative values
        // (unknown) give null, which leaves channels out of the label.
        return when {
            channelCount == 1 -> "单声道"
            channelCount == 2 -> "立体声"
            channelCount == 6 -> "5.1声道"
            channelCount == 8 -> "7.1声道"
            channelCount in 9..16 -> "全景声"
            channelCount > 0 -> "${channelCount}声道"
            else -> null
        }
    }

    /**
     * 检查是否为杜比音频
     */
    private fun isDolbyAudio(codecs: String?): Boolean {
        // Uses the same Dolby codec substrings as getCodecDisplayName.
        if (codecs == null || codecs.isEmpty()) return false
        return codecs.contains("ac-3", true) ||
               codecs.contains("ec-3", true) ||
               codecs.contains("eac3", true) ||
               codecs.contains("ac-4", true) ||
               codecs.contains("mlpa", true)
    }

    /**
     * 检查是否为 DTS 音频
     */
    private fun isDTSAudio(codecs: String?): Boolean {
        if (codecs == null || codecs.isEmpty()) return false
        // Any "dts" substring matches, covering all four DTS codes listed above.
        return codecs.contains("dts", true)
    }

    /**
     * 构建音频标签
     */
    private fun buildAudioLabel(format: Format, index: Int): String {
        // For example, language "eng", codecs "ec-3" and 6 channels give "英语 EAC3 (杜比) 5.1声道".
        // With nothing known, the fallback numbers the track from 1.
        val parts = mutableListOf<String>()

        // 语言
        val lang = format.language
        // "und" and empty languages are left out of the label.
        if (!lang.isNullOrEmpty() && lang != "und") {
            parts.add(getLanguageDisplayName(lang))
        }

        // Codec
        getCodecDisplayName(format.codecs)?.let { parts.add(it) }

        // 声道
        getChannelDisplayName(format.channelCount)?.let { parts.add(it) }

        return if (parts.isEmpty()) "音轨 ${index + 1}" else parts.joinToString(" ")
    }

    /**
     * 获取语言显示名称
     */
    private fun getLanguageDisplayName(language: String): String {
        // Matching is case-insensitive; unknown codes are returned as passed in.
        return when (language.lowercase()) {
            "zh", "zho", "chi" -> "中文"
            "zh-hans", "cmn-hans" -> "简体中文"
            "zh-hant", "cmn-hant" -> "繁体中文"
            "en", "eng" -> "英语"
            "ja", "jpn" -> "日语"
            "ko", "kor" -> "韩语"
            "fr", "fra" -> "法语"
            "de", "deu" -> "德语"
            "es", "spa" -> "西班牙语"
            "ru", "rus" -> "俄语"
            "und" -> "未知"
            else -> language
        }
    }

    /**
     * 获取视频轨道列表
     */
    fun getVideoTracks(): List<Map<String, Any?>> {
        val list = mutableListOf<Map<String, Any?>>()
        // Returns an empty list when no player exists; indices run across all video groups, as in
        // getAudioTracks.
        val tracks = player?.currentTracks ?: return list

        for (groupIndex in tracks.groups.indices) {
            val group = tracks.groups[groupIndex]
            if (group.type != C.TRACK_TYPE_VIDEO) continue

            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                list.add(
                    mapOf(
                        "index" to list.size,
                        "groupIndex" to groupIndex,
                        "trackIndex" to trackIndex,
                        "label" to (format.label ?: buildVideoLabel(format)),
                        "width" to format.width,
                        "height" to format.height,
                        "frameRate" to format.frameRate,
                        "bitrate" to format.bitrate,
                        "codec" to (format.codecs ?: ""),
                        "selected" to group.isTrackSelected(trackIndex),
                        "isHDR" to isHDRVideo(format),
                        "isDolbyVision" to isDolbyVision(format.codecs)
                    )
                )
            }
        }
        return list
    }

    /**
     * 设置视频轨道
     */
    fun setVideoTrack(index: Int) {
        // Same lookup as setAudioTrack, applied to the video type.
        val videoTracks = getVideoTracks()
        if (index >= 0 && index < videoTracks.size) {
            val track = videoTracks[index]
            val groupIndex = track["groupIndex"] as? Int ?: return
            val trackIndex = track["trackIndex"] as? Int ?: return

            val tracks = player?.currentTracks ?: return
            val group = tracks.groups.getOrNull(groupIndex) ?: return

            trackSelector?.setParameters(
                trackSelector!!.buildUponParameters()
                    .setOverrideForType(
                        TrackSelectionOverride(group.mediaTrackGroup, trackIndex)
                    )
            )

            Log.d(TAG, "切换视频轨: index=$index")
        }
    }

    /**
     * 设置视频轨道启用状态
     * 禁用视频轨道可以停止视频渲染但继续播放音频
     */
    fun setVideoEnabled(enabled: Boolean) {
        // Without a player, nothing is changed.
        if (player == null) return

        // 通过 TrackSelector 禁用/启用视频轨道
        trackSelector?.setParameters(
            trackSelector!!.buildUponParameters()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !enabled)
        )
        Log.d(TAG, "视频轨道状态: enabled=$enabled")
    }

    /**
     * 设置 Surface（来自 Flutter 层）
     * 当 Flutter SurfaceView 创建后调用此方法
     */
    fun setSurface(surface: Surface?) {
        // Reaches only the current player, so a surface set before initialize is not stored; this
        // does not set surfaceReady.
        player?.setVideoSurface(surface)
        Log.d(TAG, "设置 Surface: ${if (surface != null) "有效" else "null"}")
    }

    /**
     * 构建视频标签
     */
    private fun buildVideoLabel(format: Format): String {
        // Unknown values are negative and skipped. For example 1920x1080 at 23.976 fps and
        // 8,000,000 bps gives "1920x1080 23fps 8000kbps", since toInt truncates the frame rate.
        val parts = mutableListOf<String>()

        // 分辨率
        if (format.width > 0 && format.height > 0) {
            parts.add("${format.width}x${format.height}")
        }

        // 帧率
        if (format.frameRate > 0) {
            parts.add("${format.frameRate.toInt()}fps")
        }

        // 码率
        if (format.bitrate > 0) {
            parts.add("${format.bitrate / 1000}kbps")
        }

        return if (parts.isEmpty()) "视频轨" else parts.joinToString(" ")
    }

    /**
     * 检查是否为 HDR 视频
     */
    private fun isHDRVideo(format: Format): Boolean {
        // HDR means a PQ (ST 2084) or HLG transfer, or a Dolby Vision codec string; a missing
        // colorInfo counts only through the codec check.
        val colorInfo = format.colorInfo
        return colorInfo?.colorTransfer == C.COLOR_TRANSFER_ST2084 || // HDR10
               colorInfo?.colorTransfer == C.COLOR_TRANSFER_HLG ||    // HLG
               isDolbyVision(format.codecs)
    }

    /**
     * 检查是否为杜比视界
     */
    private fun isDolbyVision(codecs: String?): Boolean {
        // Matches Dolby Vision codec prefixes case-insensitively; null or empty gives false.
        if (codecs == null || codecs.isEmpty()) return false
        return codecs.contains("dvhe", true) ||
               codecs.contains("dvh1", true) ||
               codecs.contains("dav1", true)
    }
}
