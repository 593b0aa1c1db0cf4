/*
 * Each check uses the content type first and reads the URL's extension only when the type is null.
 */
package streaming

import android.net.Uri

/** Tells stream types apart by content type when there is one, else by the URL's extension. */
object StreamTypes {
    private val hlsTypes = setOf("application/x-mpegurl", "application/vnd.apple.mpegurl")
    private val mediaExtensions = setOf("mp4", "m4v", "m4a", "mp3", "aac", "webm", "mkv", "mov", "ogg", "wav", "flac", "ts")

    /**
     * With a type given the URL is ignored, so a ".m3u8" URL sent with another type is not HLS.
     */
    fun isHls(url: String, contentType: String?) =
        if (contentType != null) contentType.lowercase() in hlsTypes else extension(Uri.parse(url)) == "m3u8"

    fun isDash(url: String, contentType: String?) =
        if (contentType != null) contentType.equals("application/dash+xml", true) else extension(Uri.parse(url)) == "mpd"

    fun isProgressive(uri: Uri, contentType: String?) =
        if (contentType != null) contentType.startsWith("video/") || contentType.startsWith("audio/")
        else extension(uri) in mediaExtensions

    /**
     * lastPathSegment leaves out the query, and a segment with no dot gives "". For example,
     * ".../master.M3U8?t=1" gives "m3u8".
     */
    private fun extension(uri: Uri) = uri.lastPathSegment.orEmpty().substringAfterLast('.', "").lowercase()
}
