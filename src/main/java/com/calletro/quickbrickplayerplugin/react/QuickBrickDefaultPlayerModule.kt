/*
 * Bridges playback control from React Native to native players. pause and play look up a view by
 * its React tag on the UI thread and act only if it is a QuickBrickDefaultPlayerView. play is
 * skipped while the manager reports background mode. stopBackgroundPlayback ignores views and
 * stops whatever player the PlayerSession holder currently has.
 */
package com.calletro.quickbrickplayerplugin.react

import android.view.View
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.IllegalViewOperationException
import com.facebook.react.uimanager.NativeViewHierarchyManager
import com.facebook.react.uimanager.UIManagerModule
import session.PlayerSession

class QuickBrickDefaultPlayerModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    companion object {
        private const val TAG = "QuickBrickDefaultPlayerModule"
    }

    /**
     * JavaScript finds this module under the TAG string.
     */
    override fun getName() = TAG


    @ReactMethod
    fun pause(tag: Int) {
        withView(tag, QuickBrickDefaultPlayerView::class.java) { view ->
            view.pause()
        }
    }

    @ReactMethod
    fun play(tag: Int) {
        // Playback is only resumed when the manager allows it for the current app state
        if (!QuickBrickDefaultPlayerManager.isBackgroundMode(context)) {
            withView(tag, QuickBrickDefaultPlayerView::class.java) { view ->
                view.play()
            }
        }else {
            APLogger.info(TAG, "Ignoring request to resume playback in background mode")
        }
    }

    /**
     * Does nothing when the holder has no current player.
     */
    @ReactMethod
    fun stopBackgroundPlayback() = (PlayerSession.get().holder().current() as IPlayer?)?.stop()

    // Resolves the view for the given tag on the UI thread and runs the block if it has the expected type
    private fun <T> withView(tag: Int, c: Class<T>, l: (T) -> Unit) {
        try {
            // The block is queued, not run at once; if the UIManagerModule is not available,
            // nothing is queued.
            context.getNativeModule(UIManagerModule::class.java)?.addUIBlock { nativeViewHierarchyManager: NativeViewHierarchyManager ->
                val view: View? = nativeViewHierarchyManager.resolveView(tag)
                // A missing view, or one of another class, is skipped without logging.
                if (view != null && c.isInstance(view)) {
                    @Suppress("UNCHECKED_CAST")
                    l(view as T)
                }
            }
        } catch (e: IllegalViewOperationException) {
            APLogger.error(TAG, "Error while trying to resolve view", e)
            // The exception is logged, then rethrown to the caller.
            throw e
        }
    }
}
