// Stand-in for ExoPlayer 2's track selector (not served): picks one track per type from the parameters.
package com.google.android.exoplayer2.trackselection

import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Tracks

class DefaultTrackSelector(context: Context) {

    /** [overrides]: the id of the track chosen for a track type. */
    data class Parameters(
        val preferredAudioLanguage: String? = null,
        val preferredTextLanguage: String? = null,
        val textDisabled: Boolean = false,
        val overrides: Map<Int, String> = emptyMap()
    )

    internal var invalidationListener: (() -> Unit)? = null

    var parameters = Parameters()
        set(value) {
            field = value
            invalidationListener?.invoke()
        }

    fun select(formats: List<Format>): Tracks =
        Tracks(formats.map { Tracks.Group(it, selected(it.trackType, formats) === it) })

    private fun selected(type: Int, formats: List<Format>): Format? {
        val candidates = formats.filter { it.trackType == type }
        if (type == C.TRACK_TYPE_TEXT && parameters.textDisabled) return null
        parameters.overrides[type]?.let { id -> candidates.firstOrNull { it.id == id }?.let { return it } }
        // Video takes the first candidate, whereas ExoPlayer ranks video tracks by quality within
        // its size and bitrate constraints.
        return when (type) {
            C.TRACK_TYPE_TEXT -> candidates.firstOrNull { it.language.equals(parameters.preferredTextLanguage, true) }
            C.TRACK_TYPE_AUDIO -> candidates.firstOrNull { it.language.equals(parameters.preferredAudioLanguage, true) }
                ?: candidates.firstOrNull()
            else -> candidates.firstOrNull()
        }
    }
}
