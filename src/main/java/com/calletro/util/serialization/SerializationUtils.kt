/*
 * One shared Gson instance maps JSON text to the given class; parse errors go to the caller.
 */
package com.calletro.util.serialization

import com.google.gson.Gson

object SerializationUtils {
    private val gson = Gson()

    @JvmStatic
    fun <T> fromJson(json: String, type: Class<T>): T = gson.fromJson(json, type)
}
