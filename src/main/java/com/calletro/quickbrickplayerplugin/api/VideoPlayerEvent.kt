/*
 * Maps each player event to the string name it is emitted under, and lists the reasons playback
 * started or stopped. Callers use eventName or value(), not the Kotlin constant names.
 */
package com.calletro.quickbrickplayerplugin.api

/** The player's events, by the name JS receives them under. */
enum class VideoPlayerEvent(val eventName: String) {
    eventLoad("onVideoLoad"),
    eventProgress("onVideoProgress"),
    eventBuffer("onVideoBuffer"),
    eventResume("onVideoResume"),
    eventPause("onVideoPause"),
    eventEnd("onVideoEnd"),
    eventError("onVideoError"),
    eventSeek("onVideoSeek"),
    eventSeekProcessed("onVideoSeekProcessed"),
    eventTracksChanged("onTracksChanged"),
    eventPlaybackStalled("onPlaybackStalled"),
    eventReadyForDisplay("onReadyForDisplay"),
    eventPlaybackRateChange("onPlaybackRateChange"),
    eventSubtitles("onSubtitles");

    /** Why playback started or stopped, as JS receives it. */
    enum class PlayWhenReadyChangeReason(private val value: String) {
        UserRequest("userRequest"),
        AudioFocusLoss("audioFocusLoss"),
        AudioBecomingNoisy("audioBecomingNoisy"),
        Remote("remote"),
        EndOfMediaItem("endOfMediaItem"),
        Idle("idle"),
        VideoReady("videoReady"),
        Unknown("unknown");

        /**
         * value is private, so this accessor is the only way to read the string; for example,
         * UserRequest.value() is "userRequest".
         */
        fun value() = value
    }
}
