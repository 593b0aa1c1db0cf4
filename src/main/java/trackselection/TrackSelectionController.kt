/*
 * The controller owns the DefaultTrackSelector, and every request rewrites the selector's
 * parameters through update, after which the selector chooses again. attachPlayer must be called
 * so the controller hears track changes. Each change becomes a new TracksState, which is stored
 * and passed to PlayerExo. Overrides are kept per track type, so a new id for a type replaces the
 * old one.
 */
package trackselection

import android.content.Context
import com.calletro.quickbrickplayerplugin.playerexo.PlayerExo
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import trackstate.TracksState

/**
 * Turns track requests into the selector's parameters, and hands each new selection to the player
 * as a TracksState.
 */
class TrackSelectionController(
    private val playerExo: PlayerExo,
    context: Context,
    bandwidthMeter: DefaultBandwidthMeter
) : Player.Listener {

    val selector = DefaultTrackSelector(context)

    /**
     * Starts empty, so calls before the first track change see no tracks.
     */
    var tracksState = TracksState(Tracks(emptyList()))
        private set

    fun attachPlayer(player: ExoPlayer) {
        player.addListener(this)
    }

    override fun onTracksChanged(tracks: Tracks) {
        tracksState = TracksState(tracks)
        playerExo.onTracksChanged(tracksState)
    }

    /** Off keeps the audio track selected now; on lets the preferred language choose again. */
    fun enableAutoAudioTrackSelection(enable: Boolean) {
        // Example: with audio "a2" selected, turning auto off pins "a2". Turning it on, or having
        // no selected track, removes the audio override.
        val current = tracksState.audioTracks.firstOrNull { it.isSelected }?.format?.id
        if (enable || current == null) setOverride(C.TRACK_TYPE_AUDIO, null) else setOverride(C.TRACK_TYPE_AUDIO, current)
    }

    fun enableSubtitles(enable: Boolean) = update { it.copy(textDisabled = !enable) }

    fun selectAudioTrackById(trackId: String) = setOverride(C.TRACK_TYPE_AUDIO, trackId)

    fun selectTextTrackById(trackId: String) {
        // Text is turned on first; otherwise an earlier enableSubtitles(false) would keep the
        // chosen track hidden.
        enableSubtitles(true)
        setOverride(C.TRACK_TYPE_TEXT, trackId)
    }

    fun selectVideoTrackById(trackId: String?) = setOverride(C.TRACK_TYPE_VIDEO, trackId)

    /**
     * Dropping the audio override lets the new preferred language decide, instead of a track
     * picked earlier by id.
     */
    fun setAudioLanguage(language: String?) =
        update { it.copy(preferredAudioLanguage = language, overrides = it.overrides - C.TRACK_TYPE_AUDIO) }

    fun setTextLanguage(language: String?) =
        update { it.copy(preferredTextLanguage = language, overrides = it.overrides - C.TRACK_TYPE_TEXT) }

    /**
     * A null id removes that type's override, as selectVideoTrackById(null) does, and hands the
     * type back to automatic choice.
     */
    private fun setOverride(type: Int, trackId: String?) =
        update { it.copy(overrides = if (trackId == null) it.overrides - type else it.overrides + (type to trackId)) }

    private fun update(change: (DefaultTrackSelector.Parameters) -> DefaultTrackSelector.Parameters) {
        // Reads the current parameters and writes the changed copy back, so changes of different
        // kinds build on each other instead of resetting each other.
        selector.parameters = change(selector.parameters)
    }
}
