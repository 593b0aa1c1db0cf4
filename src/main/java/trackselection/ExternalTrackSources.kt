/*
 * Builds one single-sample source for each external text track through the caller's HTTP data
 * source factory. The track file is fetched with the same HTTP setup the caller passes in.
 */
package trackselection

import android.net.Uri
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import extensions.getString

/** Side-loaded text tracks: each {src, type, language, label} becomes a source of its own. */
object ExternalTrackSources {

    fun createMediaSource(track: Map<String, Any?>, dataSourceFactory: HttpDataSource.Factory): MediaSource? {
        // A missing or empty src gives no source rather than an error.
        val src = track.getString("src").takeUnless { it.isNullOrEmpty() } ?: return null
        // The src is also used as the format id, and a missing type defaults to WebVTT text.
        val format = Format(
            id = src,
            sampleMimeType = track.getString("type") ?: "text/vtt",
            language = track.getString("language"),
            label = track.getString("label")
        )
        return SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(src), format)
    }
}
