// Stand-in for ExoPlayer 2 (not served): an HLS source.
package com.google.android.exoplayer2.source.hls

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DataSource

class HlsMediaSource(item: MediaItem, data: DataSource.Factory, drm: DefaultDrmSessionManager?) : MediaSource(item, data, drm) {
    /**
     * This factory has no setters, unlike ExoPlayer's, which also sets extractor and playlist
     * parser factories.
     */
    class Factory(dataSourceFactory: DataSource.Factory) : BaseFactory(dataSourceFactory) {
        override fun create(item: MediaItem, data: DataSource.Factory, drm: DefaultDrmSessionManager?) =
            HlsMediaSource(item, data, drm)
    }
}
