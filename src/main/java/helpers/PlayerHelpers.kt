/*
 * Helpers for the player view. They read the plugin's user agent, copy the current tracks into
 * bridge arrays for load and track events, and turn player reason codes into names for JS.
 */
package helpers

import com.calletro.quickbrickplayerplugin.QuickBrickPlayerPlugin
import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent.PlayWhenReadyChangeReason
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import trackstate.TracksState

object PlayerHelpers {

    /** The user agent that the player plugin's configuration gives, if any. */
    fun userAgent(): String? = QuickBrickPlayerPlugin.getPluginConfiguration()?.get("user_agent")?.takeUnless { it.isEmpty() }

    /**
     * Adds to the given arrays without clearing them, so each call needs fresh arrays. Each array
     * gets one entry per group, in the order TracksState lists them.
     */
    fun fillTracks(tracksState: TracksState, audioTracks: WritableArray, textTracks: WritableArray, videoTracks: WritableArray) {
        tracksState.audioTracks.forEach { audioTracks.pushMap(track(it)) }
        tracksState.textTracks.forEach { textTracks.pushMap(track(it)) }
        tracksState.videoTracks.forEach { videoTracks.pushMap(track(it)) }
    }

    /**
     * Each map takes id, language, label, size and bitrate from the group's format, plus whether
     * the group is selected.
     */
    private fun track(group: Tracks.Group) = with(group.format) {
        Arguments.makeNativeMap(
            mapOf(
                "id" to id, "language" to language, "label" to label, "selected" to group.isSelected,
                "width" to width, "height" to height, "bitrate" to bitrate
            )
        )
    }

    /**
     * Any other reason value maps to Unknown.
     */
    fun reasonName(reason: Int): String = when (reason) {
        Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> PlayWhenReadyChangeReason.UserRequest
        Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> PlayWhenReadyChangeReason.AudioFocusLoss
        Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> PlayWhenReadyChangeReason.AudioBecomingNoisy
        Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> PlayWhenReadyChangeReason.Remote
        Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> PlayWhenReadyChangeReason.EndOfMediaItem
        else -> PlayWhenReadyChangeReason.Unknown
    }.value()
}
