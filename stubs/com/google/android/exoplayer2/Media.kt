// Stand-in for ExoPlayer 2's value types (not served; ExoPlayer is a renderer): plain data under the names the code calls.
package com.google.android.exoplayer2

import android.net.Uri
import java.util.UUID

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val USAGE_MEDIA = 1
    const val AUDIO_CONTENT_TYPE_MOVIE = 3
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_VIDEO = 2
    const val TRACK_TYPE_TEXT = 3

    @JvmField
    val WIDEVINE_UUID: UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

    @JvmField
    val PLAYREADY_UUID: UUID = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95")
}

class MediaItem(val uri: Uri) {
    companion object {
        @JvmStatic
        fun fromUri(uri: Uri) = MediaItem(uri)
    }
}

class Format(
    val id: String?,
    val sampleMimeType: String?,
    val language: String? = null,
    val label: String? = null,
    val width: Int = -1,
    val height: Int = -1,
    val bitrate: Int = -1
) {
    /**
     * Every mime type but video and audio, null included, counts as text, whereas ExoPlayer's
     * MimeTypes.getTrackType gives TRACK_TYPE_UNKNOWN for unknown ones.
     */
    val trackType: Int
        get() = when (sampleMimeType?.substringBefore('/')) {
            "video" -> C.TRACK_TYPE_VIDEO
            "audio" -> C.TRACK_TYPE_AUDIO
            else -> C.TRACK_TYPE_TEXT
        }
}

class Tracks(val groups: List<Group>) {
    class Group(val format: Format, val isSelected: Boolean) {
        val type get() = format.trackType
    }
}

class PlaybackParameters(val speed: Float)

class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    /**
     * Only 1002 gets its name, whereas ExoPlayer names each error code it defines.
     */
    val errorCodeName: String
        get() = if (errorCode == ERROR_CODE_BEHIND_LIVE_WINDOW) "ERROR_CODE_BEHIND_LIVE_WINDOW" else "ERROR_CODE_$errorCode"

    companion object {
        const val ERROR_CODE_BEHIND_LIVE_WINDOW = 1002
    }
}

class Timeline internal constructor(private val defaultPositionMs: Long?) {
    class Window {
        /** The default position, in milliseconds. */
        var defaultPositionMs = 0L
            internal set
    }

    val periodCount get() = if (defaultPositionMs == null) 0 else 1

    fun getWindow(windowIndex: Int, window: Window): Window =
        window.also { it.defaultPositionMs = defaultPositionMs ?: 0L }
}

class DefaultRenderersFactory(context: android.content.Context)
