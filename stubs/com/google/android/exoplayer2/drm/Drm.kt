// Stand-in for ExoPlayer 2's DRM pieces (not served): they keep the scheme, license URL and key request properties.
package com.google.android.exoplayer2.drm

import com.google.android.exoplayer2.upstream.HttpDataSource
import java.util.UUID

class HttpMediaDrmCallback(val licenseUrl: String, val dataSourceFactory: HttpDataSource.Factory) {
    val keyRequestProperties = mutableMapOf<String, String>()

    fun setKeyRequestProperty(name: String, value: String) {
        keyRequestProperties[name] = value
    }
}

class FrameworkMediaDrm private constructor(val uuid: UUID) {
    companion object {
        /**
         * Never throws, whereas ExoPlayer throws UnsupportedDrmException for an unsupported
         * scheme.
         */
        @JvmStatic
        fun newInstance(uuid: UUID) = FrameworkMediaDrm(uuid)
    }
}

interface ExoMediaDrm {
    class AppManagedProvider(val mediaDrm: FrameworkMediaDrm)
}

class DefaultDrmSessionManager private constructor(val uuid: UUID, val callback: HttpMediaDrmCallback, val multiSession: Boolean) {
    class Builder {
        private var uuid = UUID(0, 0)
        private var multiSession = false

        /**
         * The provider is ignored, whereas ExoPlayer uses it to get the media DRM.
         */
        fun setUuidAndExoMediaDrmProvider(uuid: UUID, provider: ExoMediaDrm.AppManagedProvider) = apply { this.uuid = uuid }

        /** Sets whether sessions are multi-session. */
        fun setMultiSession(multiSession: Boolean) = apply { this.multiSession = multiSession }

        fun build(callback: HttpMediaDrmCallback) = DefaultDrmSessionManager(uuid, callback, multiSession)
    }
}

fun interface DrmSessionManagerProvider {
    fun get(mediaItem: com.google.android.exoplayer2.MediaItem): DefaultDrmSessionManager
}
