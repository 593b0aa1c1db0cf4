/*
 * Splits the player's track groups into audio, text and video lists and reports which position in
 * each list is selected.
 */
package trackstate

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Tracks

/** The player's tracks by type, with the selected one of each. */
class TracksState(tracks: Tracks) {
    val audioTracks = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
    val textTracks = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
    val videoTracks = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }

    /**
     * Returns -1 when no audio group is selected; if several are selected, the first one wins.
     */
    fun selectedAudioIndex() = audioTracks.indexOfFirst { it.isSelected }

    fun selectedTextIndex() = textTracks.indexOfFirst { it.isSelected }

    fun selectedVideoIndex() = videoTracks.indexOfFirst { it.isSelected }
}
