/*
 * Wraps a given view, player object and entry; every other member answers a constant.
 */
package testutil

import android.view.View
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin

/** A player as the receiver plugins see it. */
class TestSender(
    override val senderView: View,
    override val playerObject: Any,
    override val entry: Map<String, Any?> = emptyMap()
) : PlayerSenderPlugin {
    override val senderMediaSource: Any = Any()
    override val senderAdsUrl = ""
    override val pluginPlayerContainer: Any? = null
    /**
     * Position and duration are always 0, and pause and resume do nothing.
     */
    override fun playbackDuration() = 0L
    override fun playbackPosition() = 0L
    override fun pluggablePlayerPause() {}
    override fun pluggablePlayerResume() {}
}
