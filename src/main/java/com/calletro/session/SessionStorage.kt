/*
 * Values live in nested concurrent maps, one per namespace, and are gone when the process ends.
 */
package com.calletro.session

import java.util.concurrent.ConcurrentHashMap

/**
 * Key/value storage that lasts as long as the process, per namespace.
 */
object SessionStorage {
    const val DEFAULT_NAMESPACE = "calletro.v2"

    private val namespaces = ConcurrentHashMap<String, ConcurrentHashMap<String, String>>()

    fun get(key: String, namespace: String = DEFAULT_NAMESPACE): String? = namespaces[namespace]?.get(key)

    fun set(key: String, value: String, namespace: String = DEFAULT_NAMESPACE) {
        // getOrPut makes a namespace's map on its first write, so reading an unknown namespace or
        // key gives null.
        namespaces.getOrPut(namespace) { ConcurrentHashMap() }[key] = value
    }

    /**
     * Unlike get and set, remove has no default namespace. Removing from a namespace that does not
     * exist does nothing.
     */
    fun remove(key: String, namespace: String) {
        namespaces[namespace]?.remove(key)
    }
}
