/*
 * There is one session per process, and holder always returns the shared PlayerHolder instance, so
 * every caller sees the same player.
 */
package session

import holder.PlayerHolder

/** The app's playback session and the player it holds. */
class PlayerSession private constructor() {
    fun holder(): PlayerHolder = PlayerHolder.instance

    companion object {
        private val session = PlayerSession()

        @JvmStatic
        fun get(): PlayerSession = session
    }
}
