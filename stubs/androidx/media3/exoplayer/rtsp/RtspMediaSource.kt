// Stand-in for media3-exoplayer-rtsp, which no registry serves at any version. DefaultMediaSourceFactory
// looks up RtspMediaSource$Factory by name for the application/x-rtsp type; this source never
// prepares: it fails with an IOException, so an rtsp:// URL ends in the player's error event.
package androidx.media3.exoplayer.rtsp

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException

class RtspMediaSource(private val mediaItem: MediaItem) : BaseMediaSource() {

    class Factory : MediaSource.Factory {
        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) = this
        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) = this
        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_RTSP)
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = RtspMediaSource(mediaItem)
    }

    override fun getMediaItem() = mediaItem

    /**
     * This empty body publishes no timeline, unlike media3's RTSP source, which publishes one on
     * prepare, so the player learns only of the failure thrown below.
     */
    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {}

    override fun maybeThrowSourceInfoRefreshError() {
        throw IOException("RTSP is not available here: media3-exoplayer-rtsp is not served")
    }

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        throw IOException("RTSP is not available here")

    override fun releasePeriod(mediaPeriod: MediaPeriod) {}

    override fun releaseSourceInternal() {}
}
