/*
 * Turns plain Kotlin maps into bridge maps; JvmStatic lets Java callers use it without the
 * INSTANCE field.
 */
package com.calletro.reactnative.utils

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableNativeMap

object ContainersUtil {

    /** The map as a bridge map; nested maps and lists become bridge maps and arrays. */
    @JvmStatic
    fun toRN(map: Map<String, Any?>): WritableNativeMap = Arguments.makeNativeMap(map)
}
