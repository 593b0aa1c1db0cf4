/*
 * A contract for a playback engine built on ExoPlayer types. open takes an entry map, attach binds
 * the player to a PlayerView and a CombinedEventListener, and detach unbinds it. Through
 * Player.Listener, a listener gets ExoPlayer's own callbacks as well as track changes as
 * TracksState and optional ad events.
 */
package com.calletro.quickbrickplayerplugin.api

import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.ui.PlayerView
import trackstate.TracksState

/** A player that plays entries into a PlayerView and reports to one listener. */
interface IPlayer {
    val entry: Map<String, Any?>?
    val adsUrl: String?
    val mediaSource: MediaSource?
    val mediaSession: MediaSessionCompat?
    val bufferedPosition: Long
    val contentPosition: Long
    val currentPosition: Long
    val duration: Long
    val isCurrentWindowLive: Boolean
    val isPlaying: Boolean
    val isPlayingAd: Boolean
    val seekableDuration: Long
    val tracksState: TracksState
    val playWhenReady: Boolean
    val playerImpl: Any
    val videoFormat: Format?

    fun open(entry: Map<String, Any?>)
    fun attach(view: PlayerView, listener: CombinedEventListener)
    fun detach()
    fun canPlayInBackground(): Boolean
    fun enableAutoAudioTrackSelection(enable: Boolean)
    fun enableLiveSeeking(enable: Boolean)
    fun enableNowPlaying(enable: Boolean)
    fun enableSubtitles(enable: Boolean)
    fun ff(timeMs: Long)
    fun rw(timeMs: Long)
    fun seekTo(positionMs: Long)
    fun play()
    fun pause()
    fun stop()
    fun release()
    fun selectAudioTrackById(trackId: String)
    fun selectTextTrackById(trackId: String)
    /**
     * Unlike the audio and text selectors, this one accepts a null track id.
     */
    fun selectVideoTrackById(trackId: String?)
    /**
     * The audio and text language setters also accept null.
     */
    fun setAudioLanguage(language: String?)
    fun setTextLanguage(language: String?)
    fun setMuted(enable: Boolean)
    /**
     * playWhenReady can be both read above and set here.
     */
    fun setPlayWhenReady(playWhenReady: Boolean)
    fun setUserAgent(userAgent: String)
    fun setVideoRate(rate: Float)

    interface CombinedEventListener : Player.Listener {
        fun onTracksChanged(tracksState: TracksState)

        /** Ad events, with the content position when they happened; listeners that show no ads keep this default. */
        fun sendAdEvent(event: VideoPlayerEvent, adInfo: Map<String, Any>, contentPosition: Long) {}
    }
}
