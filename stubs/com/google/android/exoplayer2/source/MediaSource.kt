// Stand-in for ExoPlayer 2's media sources (not served; the renderer does not load media). A source keeps its
// item, data source and DRM; what loading would find (tracks, duration, live, a failure) is held on the source.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.upstream.DataSource

open class MediaSource(
    val mediaItem: MediaItem,
    val dataSourceFactory: DataSource.Factory?,
    val drmSessionManager: DefaultDrmSessionManager?
) {
    val formats = mutableListOf<Format>()
    var durationMs = C.TIME_UNSET
    var isLive = false
    var failure: PlaybackException? = null

    /** The source whose timeline the player follows. */
    open val main: MediaSource get() = this

    open fun allFormats(): List<Format> = formats

    interface Factory {
        fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider): Factory

        fun createMediaSource(mediaItem: MediaItem): MediaSource
    }

    abstract class BaseFactory(private val dataSourceFactory: DataSource.Factory) : Factory {
        private var drm: DrmSessionManagerProvider? = null

        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) = apply { drm = provider }

        /**
         * With no provider set, the source gets no DRM manager, whereas ExoPlayer's factories fall
         * back to a default provider.
         */
        override fun createMediaSource(mediaItem: MediaItem) = create(mediaItem, dataSourceFactory, drm?.get(mediaItem))

        protected abstract fun create(item: MediaItem, data: DataSource.Factory, drm: DefaultDrmSessionManager?): MediaSource
    }
}

class MergingMediaSource(vararg val sources: MediaSource) : MediaSource(sources[0].mediaItem, null, null) {
    override val main get() = sources[0]

    override fun allFormats() = sources.flatMap { it.allFormats() }
}

class ProgressiveMediaSource(item: MediaItem, data: DataSource.Factory, drm: DefaultDrmSessionManager?) :
    MediaSource(item, data, drm) {
    class Factory(dataSourceFactory: DataSource.Factory) : BaseFactory(dataSourceFactory) {
        override fun create(item: MediaItem, data: DataSource.Factory, drm: DefaultDrmSessionManager?) =
            ProgressiveMediaSource(item, data, drm)
    }
}

/** One sample stream of a known format, such as a side-loaded subtitle file. */
class SingleSampleMediaSource(item: MediaItem, data: DataSource.Factory) : MediaSource(item, data, null) {
    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri, format: Format) =
            SingleSampleMediaSource(MediaItem(uri), dataSourceFactory).apply { formats += format }
    }
}
