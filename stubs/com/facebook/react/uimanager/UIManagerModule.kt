// Stand-in for React Native's UI manager (not served; part of the host): views by tag, and UI blocks run on
// the main thread.
package com.facebook.react.uimanager

import android.os.Handler
import android.os.Looper
import android.view.View
import com.facebook.react.bridge.NativeModule

class IllegalViewOperationException(message: String) : RuntimeException(message)

fun interface UIBlock {
    fun execute(nativeViewHierarchyManager: NativeViewHierarchyManager)
}

class NativeViewHierarchyManager internal constructor() {
    internal val views = HashMap<Int, View>()

    fun resolveView(tag: Int): View =
        views[tag] ?: throw IllegalViewOperationException("Trying to resolve view with tag $tag which doesn't exist")
}

class UIManagerModule : NativeModule {
    internal val hierarchy = NativeViewHierarchyManager()

    override fun getName() = "UIManager"

    /**
     * Posts at once to the main looper, whereas React Native waits for view updates already
     * queued.
     */
    fun addUIBlock(block: UIBlock) {
        Handler(Looper.getMainLooper()).post { block.execute(hierarchy) }
    }
}
