/*
 * Each namespace is a private shared-preferences file of that name, so namespaces never share
 * keys. AppContext must be set before the first call.
 */
package com.calletro.storage

import android.content.Context
import com.calletro.session.SessionStorage
import com.calletro.util.AppContext

/**
 * Key/value storage kept across runs (shared preferences), per namespace.
 */
object LocalStorage {

    private fun preferences(namespace: String) =
        AppContext.get().getSharedPreferences(namespace, Context.MODE_PRIVATE)

    fun get(key: String, namespace: String = SessionStorage.DEFAULT_NAMESPACE): String? =
        preferences(namespace).getString(key, null)

    fun set(key: String, value: String, namespace: String = SessionStorage.DEFAULT_NAMESPACE) {
        // apply changes the in-memory copy at once and writes to disk later, so a get right after
        // it already sees the new value.
        preferences(namespace).edit().putString(key, value).apply()
    }
}
