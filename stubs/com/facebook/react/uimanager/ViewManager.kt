// Stand-in for React Native's view managers (not served; part of the host): the host makes views by tag and
// applies JS props through the @ReactProp setters.
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.annotations.ReactProp

abstract class ViewManager<T : View> {
    abstract fun getName(): String

    protected abstract fun createViewInstance(reactContext: ThemedReactContext): T

    /** Makes the view for [reactTag], as the host does when JS renders it. */
    fun createView(reactTag: Int, reactContext: ThemedReactContext): T = createViewInstance(reactContext).also {
        it.id = reactTag
        reactContext.getNativeModule(UIManagerModule::class.java)!!.hierarchy.views[reactTag] = it
    }

    /** Applies props as JS sets them: numbers arrive as numbers of any kind, objects as maps. */
    fun updateProperties(view: T, props: Map<String, Any?>) = props.forEach { (name, value) ->
        val setter = javaClass.methods.first { it.getAnnotation(ReactProp::class.java)?.name == name }
        // The setter lookup above throws NoSuchElementException for a prop with no @ReactProp
        // setter, whereas React Native skips such props.
        val argument = when (setter.parameterTypes[1]) {
            Float::class.javaPrimitiveType -> (value as Number).toFloat()
            Double::class.javaPrimitiveType -> (value as Number).toDouble()
            else -> if (value is Map<*, *>) Arguments.makeNativeMap(value) else value
        }
        setter.invoke(this, view, argument)
    }
}

abstract class SimpleViewManager<T : View> : ViewManager<T>()
