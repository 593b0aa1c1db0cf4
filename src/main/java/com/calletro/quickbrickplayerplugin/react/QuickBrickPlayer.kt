/*
 * Player views implement the four abstract members, and the default methods turn playback
 * callbacks into named events for JS. Each event method builds a bridge map with EventMapBuilder
 * and passes it to sendEvent. sendEvent gets the React context from the view and delivers the
 * event to the JS component that owns the view's id. JS handlers read the key names in these maps,
 * so renaming a key breaks the JS side.
 */
package com.calletro.quickbrickplayerplugin.react

import android.view.View
import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import helpers.EventMapBuilder

/** A player view of the React Native side: its props, and the events it sends to JS for its view id. */
interface QuickBrickPlayer {
    fun setPlayableItem(source: ReadableMap)
    fun getPlayerView(): View
    fun setInline(inline: Boolean)
    fun setPlayerState(state: String?)

    /**
     * The view's context must be a ReactContext, or the cast throws. The ThemedReactContext that
     * the view manager gives its views is one. Events are routed by view.id, so the view must
     * carry the id React gave it.
     */
    fun sendEvent(event: VideoPlayerEvent, map: WritableNativeMap) {
        val view = getPlayerView()
        (view.context as ReactContext).getJSModule(RCTEventEmitter::class.java).receiveEvent(view.id, event.eventName, map)
    }

    /**
     * naturalSize is nested as a map of its own, so width 1920 and height 1080 arrive as {width:
     * 1920, height: 1080}. The three track arrays are passed on as the caller filled them.
     */
    fun onLoad(
        duration: Long, currentPosition: Long, seekableDuration: Long, width: Int, height: Int,
        audioTracks: WritableArray, textTracks: WritableArray, videoTracks: WritableArray, isLive: Boolean
    ) = sendEvent(
        VideoPlayerEvent.eventLoad, EventMapBuilder().put("duration", duration).put("currentPosition", currentPosition)
            .put("seekableDuration", seekableDuration).put("naturalSize", mapOf("width" to width, "height" to height))
            .put("audioTracks", audioTracks).put("textTracks", textTracks).put("videoTracks", videoTracks)
            .put("isLive", isLive).build()
    )

    fun onProgressChange(currentPosition: Long, bufferedPosition: Long, seekableDuration: Long, duration: Long, isLive: Boolean) =
        sendEvent(
            VideoPlayerEvent.eventProgress, EventMapBuilder().put("currentPosition", currentPosition)
                .put("bufferedPosition", bufferedPosition).put("seekableDuration", seekableDuration)
                .put("duration", duration).put("isLive", isLive).build()
        )

    /**
     * Sent for both edges of buffering, and isBuffering tells JS whether buffering started or
     * ended at that position.
     */
    fun onBuffer(currentPosition: Long, isBuffering: Boolean) = sendEvent(
        VideoPlayerEvent.eventBuffer, EventMapBuilder().put("currentPosition", currentPosition).put("isBuffering", isBuffering).build()
    )

    fun onResume(currentPosition: Long, reason: String) = sendEvent(
        VideoPlayerEvent.eventResume, EventMapBuilder().put("currentPosition", currentPosition).put("reason", reason).build()
    )

    fun onPause(currentPosition: Long, reason: String) = sendEvent(
        VideoPlayerEvent.eventPause, EventMapBuilder().put("currentPosition", currentPosition).put("reason", reason).build()
    )

    /**
     * End and ready-for-display events carry an empty map, not null, so JS handlers always get an
     * object.
     */
    fun onEnd() = sendEvent(VideoPlayerEvent.eventEnd, EventMapBuilder().build())

    /**
     * Both the caller's message and the throwable's toString are sent, so JS gets the exception
     * class and its message text beside the description.
     */
    fun onError(message: String, error: Throwable) = sendEvent(
        VideoPlayerEvent.eventError, EventMapBuilder().put("error", message).put("exception", error.toString()).build()
    )

    /**
     * Unlike the other events, currentPosition here is a Double, so it can reach JS with a
     * fractional part.
     */
    fun onSeek(currentPosition: Double, seekTime: Long, duration: Long, seekableDuration: Long, isLive: Boolean) = sendEvent(
        VideoPlayerEvent.eventSeek, EventMapBuilder().put("currentPosition", currentPosition).put("seekTime", seekTime)
            .put("duration", duration).put("seekableDuration", seekableDuration).put("isLive", isLive).build()
    )

    /**
     * Sends the position, duration and seekable range with no seekTime field, so JS handlers of
     * this event must not expect one.
     */
    fun sendSeekProcessed(currentPosition: Long, duration: Long, seekableDuration: Long, isLive: Boolean) = sendEvent(
        VideoPlayerEvent.eventSeekProcessed, EventMapBuilder().put("currentPosition", currentPosition)
            .put("duration", duration).put("seekableDuration", seekableDuration).put("isLive", isLive).build()
    )

    /**
     * The selected indices go out as ints in the same event as the three arrays, so JS gets the
     * lists and the choices together.
     */
    fun onTracksChanged(
        audioTracks: WritableArray, textTracks: WritableArray, videoTracks: WritableArray,
        selectedAudioTrack: Int, selectedTextTrack: Int, selectedVideoTrack: Int, isPlayingAd: Boolean
    ) = sendEvent(
        VideoPlayerEvent.eventTracksChanged, EventMapBuilder().put("audioTracks", audioTracks).put("textTracks", textTracks)
            .put("videoTracks", videoTracks).put("selectedAudioTrack", selectedAudioTrack)
            .put("selectedTextTrack", selectedTextTrack).put("selectedVideoTrack", selectedVideoTrack)
            .put("isPlayingAd", isPlayingAd).build()
    )

    fun onPlaybackStalled(currentPosition: Long) =
        sendEvent(VideoPlayerEvent.eventPlaybackStalled, EventMapBuilder().put("currentPosition", currentPosition).build())

    fun onReadyForDisplay() = sendEvent(VideoPlayerEvent.eventReadyForDisplay, EventMapBuilder().build())

    fun onPlaybackRateChange(rate: Float) =
        sendEvent(VideoPlayerEvent.eventPlaybackRateChange, EventMapBuilder().put("playbackRate", rate).build())
}
