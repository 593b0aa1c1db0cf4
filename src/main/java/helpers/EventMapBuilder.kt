/*
 * Collects key/value pairs in the order they are put and turns them into a bridge map in one step.
 * Putting a key twice keeps the later value.
 */
package helpers

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableNativeMap

/** Builds an event's bridge map. */
class EventMapBuilder {
    private val values = LinkedHashMap<String, Any?>()

    fun put(key: String, value: Any?) = apply { values[key] = value }

    fun build(): WritableNativeMap = Arguments.makeNativeMap(values)
}
