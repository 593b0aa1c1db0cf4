/*
 * Synchronized, so two first calls cannot each store a different random id. Every later call
 * returns the stored one.
 */
package com.calletro.identityservice

import com.calletro.storage.LocalStorage
import java.util.UUID

object UUIDUtil {
    private const val KEY = "device_uuid"

    /** The device's UUID, made on first use and kept. */
    @JvmStatic
    @Synchronized
    fun getUUID(): String = LocalStorage.get(KEY) ?: UUID.randomUUID().toString().also { LocalStorage.set(KEY, it) }
}
