/*
 * React Native makes one QuickBrickDefaultPlayerView for each JS component of the registered name.
 * It then calls the annotated setter each time the matching prop changes. Every setter only hands
 * the value on, so all playback behaviour lives in the view. The seek prop comes in as a JS number
 * and is cut to whole milliseconds before it reaches the view. The companion's background check
 * reads the importance of the process and needs no view.
 */
package com.calletro.quickbrickplayerplugin.react

import android.app.ActivityManager
import android.content.Context
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/** Makes the player views for JS and hands each prop to the view's setter. */
class QuickBrickDefaultPlayerManager : SimpleViewManager<QuickBrickDefaultPlayerView>() {

    /**
     * JS finds the component by this string, so renaming it breaks every JS reference to the
     * player.
     */
    override fun getName() = "QuickBrickDefaultPlayer"

    override fun createViewInstance(reactContext: ThemedReactContext) = QuickBrickDefaultPlayerView(reactContext)

    @ReactProp(name = "entry")
    fun setEntry(view: QuickBrickDefaultPlayerView, entry: ReadableMap) = view.setPlayableItem(entry)

    @ReactProp(name = "muted")
    fun setMuted(view: QuickBrickDefaultPlayerView, muted: Boolean) = view.setMuted(muted)

    @ReactProp(name = "rate")
    fun setRate(view: QuickBrickDefaultPlayerView, rate: Float) = view.setVideoRate(rate)

    @ReactProp(name = "audioLanguage")
    fun setAudioLanguage(view: QuickBrickDefaultPlayerView, language: String?) = view.setAudioLanguage(language)

    @ReactProp(name = "subtitlesLanguage")
    fun setSubtitlesLanguage(view: QuickBrickDefaultPlayerView, language: String?) = view.showSubtitlesLanguage(language)

    @ReactProp(name = "selectedTextTrack")
    fun setSelectedTextTrack(view: QuickBrickDefaultPlayerView, trackId: String?) = view.selectTextTrackById(trackId)

    @ReactProp(name = "selectedAudioTrack")
    fun setSelectedAudioTrack(view: QuickBrickDefaultPlayerView, trackId: String?) {
        // A null id leaves the current audio selection as it is, while the text and video setters
        // pass null on to the view.
        trackId?.let { view.selectAudioTrackById(it) }
    }

    @ReactProp(name = "selectedVideoTrack")
    fun setSelectedVideoTrack(view: QuickBrickDefaultPlayerView, trackId: String?) = view.selectVideoTrackById(trackId)

    @ReactProp(name = "autoAudioTrackSelection")
    fun setAutoAudioTrackSelection(view: QuickBrickDefaultPlayerView, enable: Boolean) = view.enableAutoAudioTrackSelection(enable)

    @ReactProp(name = "liveSeeking")
    fun setLiveSeeking(view: QuickBrickDefaultPlayerView, enable: Boolean) = view.enableLiveSeeking(enable)

    @ReactProp(name = "showNativeSubtitles")
    fun setShowNativeSubtitles(view: QuickBrickDefaultPlayerView, show: Boolean) = view.showNativeSubtitles(show)

    @ReactProp(name = "nowPlaying")
    fun setNowPlaying(view: QuickBrickDefaultPlayerView, allow: Boolean) = view.setNowPlaying(allow)

    @ReactProp(name = "inline")
    fun setInline(view: QuickBrickDefaultPlayerView, inline: Boolean) = view.setInline(inline)

    @ReactProp(name = "playerState")
    fun setPlayerState(view: QuickBrickDefaultPlayerView, state: String?) = view.setPlayerState(state)

    /**
     * toLong cuts toward zero, so a seek to 1500.9 ms lands at 1500 ms.
     */
    @ReactProp(name = "seek")
    fun setSeek(view: QuickBrickDefaultPlayerView, positionMs: Double) = view.playerSeekTo(positionMs.toLong())

    companion object {
        /** Whether no activity of the app is in the foreground. */
        fun isBackgroundMode(context: Context): Boolean {
            // getMyMemoryState fills the given object for this process, and only its importance is
            // read. Any importance other than foreground counts as background, visible included.
            val state = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(state)
            return state.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
}
