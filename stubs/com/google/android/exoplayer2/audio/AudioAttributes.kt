// Stand-in for ExoPlayer 2 (not served): audio attributes, built under the names the code calls.
package com.google.android.exoplayer2.audio

class AudioAttributes(val usage: Int, val contentType: Int) {
    class Builder {
        /**
         * Starts at 0, whereas ExoPlayer's builder defaults to USAGE_MEDIA.
         */
        private var usage = 0
        private var contentType = 0

        /** Sets the usage. */
        fun setUsage(usage: Int) = apply { this.usage = usage }

        /** Sets the content type. */
        fun setContentType(contentType: Int) = apply { this.contentType = contentType }

        fun build() = AudioAttributes(usage, contentType)
    }
}
