// Stand-in for React Native's contexts and native module base (not served). The JS side is not here:
// calls made on JS modules are kept in `emitted`, where a caller can read them.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.uimanager.UIManagerModule
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {

    open val currentActivity: Activity? get() = null

    /** Each call made on a JS module: the method name, then its arguments. */
    open val emitted: MutableList<List<Any?>> = CopyOnWriteArrayList()

    open fun <T> getNativeModule(type: Class<T>): T? = null

    /**
     * Each call is only recorded in emitted and returns null, whereas React Native's getJSModule
     * returns a proxy that sends the call on to JavaScript.
     */
    @Suppress("UNCHECKED_CAST")
    open fun <T> getJSModule(type: Class<T>): T =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            emitted.add(listOf(method.name) + args.orEmpty())
            null
        } as T
}

class ReactApplicationContext(context: Context) : ReactContext(context) {
    /** Set by the host as its activities come and go. */
    override var currentActivity: Activity? = null

    /** The host's own modules. */
    private val hostModules = listOf(UIManagerModule())

    override fun <T> getNativeModule(type: Class<T>): T? = hostModules.filterIsInstance(type).firstOrNull()
}

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
