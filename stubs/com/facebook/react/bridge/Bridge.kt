// Stand-in for React Native's bridge containers and promise (not served): plain classes holding values,
// so what JS would receive can be read back.
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}

interface ReadableMap {
    fun toHashMap(): HashMap<String, Any?>
}

interface ReadableArray {
    fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
    fun pushString(value: String?)
    fun pushMap(map: ReadableMap?)
}

/**
 * Values sit in a Kotlin map here, while React Native's WritableNativeMap holds them in native
 * memory.
 */
open class WritableNativeMap : ReadableMap {
    internal val values = LinkedHashMap<String, Any?>()

    override fun toHashMap() = HashMap(values.mapValues { Arguments.unwrap(it.value) })

    override fun toString() = values.toString()
}

open class WritableNativeArray : WritableArray {
    internal val values = ArrayList<Any?>()

    override fun pushString(value: String?) {
        values.add(value)
    }

    /**
     * Any ReadableMap is kept as is here, while React Native's pushMap accepts only native maps.
     */
    override fun pushMap(map: ReadableMap?) {
        values.add(map)
    }

    override fun toArrayList() = ArrayList(values.map { Arguments.unwrap(it) })

    override fun toString() = values.toString()
}

object Arguments {
    @JvmStatic
    fun createArray(): WritableArray = WritableNativeArray()

    /** Nested maps and lists become bridge maps and arrays, as JS receives them. */
    @JvmStatic
    fun makeNativeMap(map: Map<*, *>?): WritableNativeMap = WritableNativeMap().apply {
        map?.forEach { (key, value) -> values[key.toString()] = wrap(value) }
    }

    internal fun wrap(value: Any?): Any? = when (value) {
        is Map<*, *> -> makeNativeMap(value)
        is Collection<*> -> WritableNativeArray().apply { value.forEach { values.add(wrap(it)) } }
        else -> value
    }

    internal fun unwrap(value: Any?): Any? = when (value) {
        is ReadableMap -> value.toHashMap()
        is ReadableArray -> value.toArrayList()
        else -> value
    }
}
