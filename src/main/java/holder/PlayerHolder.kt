/*
 * Each register must be matched by one unregister. The counter reaches zero only when every
 * register has been undone, and only then is a release considered.
 */
package holder

import androidx.lifecycle.MutableLiveData
import com.calletro.quickbrickplayerplugin.api.IPlayer

/**
 * Holds the one player that the player views share. When the last view unregisters, the player is
 * released, unless it can play on in the background.
 */
class PlayerHolder private constructor() {
    private val player = MutableLiveData<IPlayer>()
    private var views = 0

    fun playerLiveData(): MutableLiveData<IPlayer> = player

    fun register() {
        views++
    }

    fun unregister() {
        views--
        val current = player.value
        // A player that can play in the background stays in the LiveData after the last view
        // leaves. MutableLiveData.value may only be set on the main thread, so unregister must run
        // there.
        if (views == 0 && current != null && !current.canPlayInBackground()) {
            current.release()
            player.value = null
        }
    }

    fun current(): IPlayer? = player.value

    companion object {
        val instance = PlayerHolder()
    }
}
