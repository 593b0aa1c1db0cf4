// Stand-in for ExoPlayer 2 (not served): a DASH source, keeping the manifest parser it is given.
package com.google.android.exoplayer2.source.dash

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.upstream.DataSource

class DashMediaSource(item: MediaItem, data: DataSource.Factory, drm: DefaultDrmSessionManager?, val manifestParser: DashManifestParser) :
    MediaSource(item, data, drm) {
    class Factory(dataSourceFactory: DataSource.Factory) : BaseFactory(dataSourceFactory) {
        /**
         * The parser is only kept on the source here, while ExoPlayer's DASH source parses loaded
         * manifests with it.
         */
        private var parser = DashManifestParser()

        /** Sets the manifest parser. */
        fun setManifestParser(parser: DashManifestParser) = apply { this.parser = parser }

        override fun create(item: MediaItem, data: DataSource.Factory, drm: DefaultDrmSessionManager?) =
            DashMediaSource(item, data, drm, parser)
    }
}
