/*
 * Yields null when the map or key is missing or the value is neither a number nor numeric text.
 */
package com.calletro.analytics.adapters

/** Reads numbers from event params, which may hold them as numbers or as text. */
object ParamsGetters {

    fun getLong(map: Map<String?, Any?>?, key: String): Long? = when (val value = map?.get(key)) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong()
        else -> null
    }

    /**
     * toInt keeps only the low 32 bits, so a Long beyond the Int range wraps around.
     */
    fun getInt(map: Map<String?, Any?>?, key: String): Int? = getLong(map, key)?.toInt()
}
