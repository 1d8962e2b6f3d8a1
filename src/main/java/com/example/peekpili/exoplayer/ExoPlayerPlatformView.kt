/*
 * Shows a PlayerView as a Flutter platform view that shares the plug-in's manager. Each view
 * registers itself with the manager when built and unregisters on dispose, and a SurfaceHolder
 * callback tells the manager when the video surface appears and goes away.
 */
package com.example.peekpili.exoplayer

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.media3.ui.PlayerView
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * 平台视图：以 PlayerView 显示视频，创建时注册到 ExoPlayerManager，销毁时注销。
 */
class ExoPlayerPlatformView(context: Context, private val manager: ExoPlayerManager) : PlatformView {

    private val playerView = PlayerView(context)

    init {
        // Surface callbacks are added only when the video surface view is a SurfaceView; with any
        // other surface type, the manager hears nothing about the surface.
        manager.registerPlayerView(playerView)
        (playerView.videoSurfaceView as? SurfaceView)?.holder?.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // The surface is handed over before onSurfaceReady, so the manager already holds
                // it when it is told the surface is ready.
                manager.setSurface(holder.surface)
                manager.onSurfaceReady()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                manager.setSurface(null)
                manager.onSurfaceDestroyed()
            }
        })
    }

    override fun getView(): View = playerView

    override fun dispose() {
        manager.unregisterPlayerView(playerView)
    }
}

class ExoPlayerViewFactory(private val manager: ExoPlayerManager) : PlatformViewFactory(null) {
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView =
        ExoPlayerPlatformView(context!!, manager)
}
