// Stand-in for ExoPlayer 2's data sources (not served): factories keep what a request would carry.
package com.google.android.exoplayer2.upstream

import android.content.Context

interface DataSource {
    /**
     * No createDataSource here, unlike ExoPlayer's factory interface.
     */
    interface Factory
}

interface HttpDataSource : DataSource {
    interface Factory : DataSource.Factory
}

class DefaultHttpDataSource {
    class Factory : HttpDataSource.Factory {
        var userAgent: String? = null
            private set
        var transferListener: DefaultBandwidthMeter? = null
            private set
        var defaultRequestProperties: Map<String, String> = emptyMap()
            private set

        fun setUserAgent(userAgent: String?) = apply { this.userAgent = userAgent }

        fun setTransferListener(transferListener: DefaultBandwidthMeter?) = apply { this.transferListener = transferListener }

        fun setDefaultRequestProperties(properties: Map<String, String>) = apply { defaultRequestProperties = HashMap(properties) }
    }
}

class FileDataSource {
    class Factory : DataSource.Factory
}

class DefaultBandwidthMeter private constructor() {
    /**
     * The context is ignored, unlike ExoPlayer's builder.
     */
    class Builder(context: Context) {
        fun build() = DefaultBandwidthMeter()
    }
}
