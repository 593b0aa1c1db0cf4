// Stand-in for React Native's themed context (not served): a view's context over an activity, sharing the
// application context's JS modules and current activity.
package com.facebook.react.uimanager

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) : ReactContext(base) {
    override val emitted get() = reactApplicationContext.emitted

    override val currentActivity get() = reactApplicationContext.currentActivity

    override fun <T> getNativeModule(type: Class<T>) = reactApplicationContext.getNativeModule(type)
}
