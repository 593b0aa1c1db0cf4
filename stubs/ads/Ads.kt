// Stand-in for the ad service (not served): plain, it hands the content source on as is and shows no ads.
package ads

import android.view.ViewGroup
import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.source.MediaSource

interface AdEventListener {
    fun onAdEvent(adEvent: VideoPlayerEvent, adInfo: Map<String, Any>)
}

object AdsMediaSourceBuilder {
    fun build(
        contentSource: MediaSource,
        entry: Map<String, Any?>,
        player: ExoPlayer,
        adViewContainer: ViewGroup?,
        listener: AdEventListener
    ): MediaSource = contentSource
}
