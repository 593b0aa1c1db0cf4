// Stand-in for ExoPlayer 2's player (not served; a renderer): it keeps its media source, moves through
// idle/buffering/ready/ended on the main looper, reports the position from the clock while playing and
// tells its listeners. Members carry the names the code calls.
package com.google.android.exoplayer2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.video.VideoSize
import java.util.concurrent.CopyOnWriteArraySet

interface Player {
    interface Listener {
        fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
        fun onRepeatModeChanged(repeatMode: Int) {}
        fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
        fun onTimelineChanged(timeline: Timeline, reason: Int) {}
        fun onVideoSizeChanged(videoSize: VideoSize) {}
        fun onTracksChanged(tracks: Tracks) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onSeekProcessed() {}
        fun onCues(cues: MutableList<Cue>) {}
        fun onPositionDiscontinuity(reason: Int) {}
        fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
        fun onLoadingChanged(isLoading: Boolean) {}
        fun onIsLoadingChanged(isLoading: Boolean) {}
        fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1
        const val PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS = 2
        const val PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY = 3
        const val PLAY_WHEN_READY_CHANGE_REASON_REMOTE = 4
        const val PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM = 5
        const val PLAYBACK_SUPPRESSION_REASON_NONE = 0
        const val PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS = 1
        const val DISCONTINUITY_REASON_SEEK = 1
        const val TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 1
    }
}

open class ExoPlayer internal constructor(private val trackSelector: DefaultTrackSelector) : Player {

    class Builder(private val context: Context, renderersFactory: DefaultRenderersFactory) {
        private var trackSelector: DefaultTrackSelector? = null

        /** Sets the track selector. */
        fun setTrackSelector(trackSelector: DefaultTrackSelector) = apply { this.trackSelector = trackSelector }

        /** Sets the seek back increment; the stand-in only seeks to given positions. */
        fun setSeekBackIncrementMs(seekBackIncrementMs: Long) = this

        /** Sets the seek forward increment; the stand-in only seeks to given positions. */
        fun setSeekForwardIncrementMs(seekForwardIncrementMs: Long) = this

        fun build(): ExoPlayer = SimpleExoPlayer(trackSelector ?: DefaultTrackSelector(context))
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<Player.Listener>()
    private val endOfMedia = Runnable {
        positionMs = duration
        setState(Player.STATE_ENDED)
    }
    private var source: MediaSource? = null
    private var positionMs = 0L
    private var clockStartMs = 0L
    private var timeline = Timeline(null)

    var tracks = Tracks(emptyList())
        private set
    var playbackState = Player.STATE_IDLE
        private set
    /**
     * A plain field that changes no output and takes any value, whereas ExoPlayer clamps the
     * volume to 0..1.
     */
    var volume = 1f
    var playbackParameters = PlaybackParameters(1f)
        private set
    var audioAttributes: AudioAttributes? = null
        private set

    init {
        trackSelector.invalidationListener = { if (timeline.periodCount > 0) updateTracks() }
    }

    var playWhenReady = false
        set(value) {
            if (field == value) return
            restartClock()
            field = value
            listeners.forEach {
                it.onPlayWhenReadyChanged(value, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                it.onPlayerStateChanged(value, playbackState)
            }
            scheduleEnd()
        }

    val currentMediaItem get() = source?.main?.mediaItem
    val isPlaying get() = playWhenReady && playbackState == Player.STATE_READY
    /**
     * No ads play here, whereas ExoPlayer reports true while an ad is playing.
     */
    val isPlayingAd get() = false
    val duration get() = source?.main?.durationMs ?: C.TIME_UNSET
    val currentPosition: Long
        get() {
            if (!isPlaying) return positionMs
            val played = positionMs + ((SystemClock.elapsedRealtime() - clockStartMs) * playbackParameters.speed).toLong()
            return if (hasEnd()) minOf(played, duration) else played
        }
    val contentPosition get() = currentPosition
    /**
     * The whole duration counts as buffered once it is known, whereas ExoPlayer reports only as
     * far as loading has reached.
     */
    val bufferedPosition get() = if (duration == C.TIME_UNSET) currentPosition else duration
    val videoFormat get() = tracks.groups.firstOrNull { it.isSelected && it.type == C.TRACK_TYPE_VIDEO }?.format

    /** Adds a listener. */
    fun addListener(listener: Player.Listener) = listeners.add(listener)

    /** Removes a listener. */
    fun removeListener(listener: Player.Listener) = listeners.remove(listener)

    /** Sets the media source. */
    fun setMediaSource(mediaSource: MediaSource) {
        // Drops to idle, so prepare() must be called again, whereas ExoPlayer, once prepared,
        // loads a newly set source without another prepare().
        handler.removeCallbacksAndMessages(null)
        source = mediaSource
        positionMs = 0
        timeline = Timeline(null)
        setState(Player.STATE_IDLE)
    }

    /** Prepares: buffers, then the source loads on the main looper. */
    fun prepare() {
        if (source == null) return
        setState(Player.STATE_BUFFERING)
        listeners.forEach { it.onIsLoadingChanged(true); it.onLoadingChanged(true) }
        handler.post { load() }
    }

    private fun load() {
        val main = source?.main ?: return
        main.failure?.let { failure ->
            main.failure = null
            setState(Player.STATE_IDLE)
            listeners.forEach { it.onPlayerError(failure) }
            return
        }
        timeline = Timeline(if (main.isLive && main.durationMs != C.TIME_UNSET) main.durationMs else 0L)
        listeners.forEach { it.onTimelineChanged(timeline, Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) }
        updateTracks()
        listeners.forEach { it.onIsLoadingChanged(false); it.onLoadingChanged(false) }
        setState(Player.STATE_READY)
    }

    private fun updateTracks() {
        tracks = trackSelector.select(source?.allFormats().orEmpty())
        listeners.forEach { it.onTracksChanged(tracks) }
        // Video size is reported on every track update, changed or not, whereas ExoPlayer reports
        // it only when the size changes.
        videoFormat?.let { format -> listeners.forEach { it.onVideoSizeChanged(VideoSize(format.width, format.height)) } }
    }

    /** Whether the current window is live. */
    val isCurrentWindowLive get() = source?.main?.isLive == true

    /** Whether the current window is seekable. */
    val isCurrentWindowSeekable get() = duration != C.TIME_UNSET

    /** The duration of the current window. */
    val contentDuration get() = duration

    /** The current timeline. */
    val currentTimeline get() = timeline

    /** Seeks to the default position of the current window. */
    fun seekToDefaultPosition() = seekTo(timeline.getWindow(0, Timeline.Window()).defaultPositionMs)

    fun seekTo(positionMs: Long) {
        this.positionMs = if (hasEnd()) positionMs.coerceIn(0, duration) else maxOf(positionMs, 0)
        clockStartMs = SystemClock.elapsedRealtime()
        listeners.forEach { it.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_SEEK); it.onSeekProcessed() }
        // Seeking from the ended state goes straight to ready, whereas ExoPlayer passes through
        // buffering first.
        if (playbackState == Player.STATE_ENDED) setState(Player.STATE_READY) else scheduleEnd()
    }

    fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        restartClock()
        this.playbackParameters = playbackParameters
        listeners.forEach { it.onPlaybackParametersChanged(playbackParameters) }
        scheduleEnd()
    }

    fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {
        // handleAudioFocus is ignored and no focus is requested, whereas ExoPlayer, given true,
        // requests audio focus and pauses or ducks when it is lost.
        this.audioAttributes = audioAttributes
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
        source = null
        playbackState = Player.STATE_IDLE
    }

    private fun hasEnd() = duration != C.TIME_UNSET && !isCurrentWindowLive

    private fun restartClock() {
        positionMs = currentPosition
        clockStartMs = SystemClock.elapsedRealtime()
    }

    private fun setState(state: Int) {
        if (playbackState == state) return
        restartClock()
        playbackState = state
        listeners.forEach { it.onPlayerStateChanged(playWhenReady, state) }
        scheduleEnd()
    }

    private fun scheduleEnd() {
        handler.removeCallbacks(endOfMedia)
        if (isPlaying && hasEnd()) {
            handler.postDelayed(endOfMedia, ((duration - currentPosition) / playbackParameters.speed).toLong())
        }
    }
}

/** The player that ExoPlayer.Builder builds. */
class SimpleExoPlayer internal constructor(trackSelector: DefaultTrackSelector) : ExoPlayer(trackSelector)
