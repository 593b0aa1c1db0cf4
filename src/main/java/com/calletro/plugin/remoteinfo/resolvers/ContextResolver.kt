/*
 * Turns a Mapping, a source name plus a property, into a string value by picking a resolver keyed
 * by the source. Caller-supplied resolvers are checked before the built-in table. That table's
 * only entry, "ctx", reads the property from session storage first and then from local storage. It
 * returns null when nothing resolves the value.
 */
package com.calletro.plugin.remoteinfo.resolvers

import app.remoteinfo.Mapping
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger

object ContextResolver {

    /**
     * Insertion-ordered table of built-in resolvers. The lambda calls resolveContext, so the "ctx"
     * source ends up in resolveStorage.
     */
    private val resolvers = LinkedHashMap<String, IResolver?>().apply {
        put("ctx", IResolver { property: String, logErrors: Boolean ->
            resolveContext(
                property,
                logErrors
            )
        })
    }

    fun resolveMapping(
        mapping: Mapping,
        customResolvers: Map<String, IResolver?>? = null,
        logErrors: Boolean = true
    ): String? {
        // A custom resolver for the same source wins over the built-in one. A missing key, or a
        // null entry in customResolvers, falls through to the built-in table.
        val resolver = customResolvers?.get(mapping.source) ?: resolvers[mapping.source]
        resolver?.let { return it.resolve(mapping.property, logErrors) }

        // Reached only when no resolver exists for the source, and this error is logged whatever
        // logErrors is.
        APLogger.error(
            "ContextResolver",
            "Unknown mapping source: ${mapping.source}"
        )

        return null
    }

    private fun resolveStorage(
        parameter: String,
        logErrors: Boolean
    ): String? {
        // Splits at the first dot only, so "a.b.c" reads property "b.c" from storage "a". Without
        // a dot, the "calletro.v2" storage is used.
        val dotIndex = parameter.indexOf(".")
        val (storageName, property) = if (dotIndex == -1) {
            null to parameter
        } else {
            parameter.substring(0, dotIndex) to parameter.substring(dotIndex + 1)
        }

        // firstly, try to resolve parameter from session storage
        SessionStorage.get(property, storageName ?: "calletro.v2")
            ?.let { return it }

        // otherwise fallback to local storage
        LocalStorage.get(property, storageName ?: "calletro.v2")
            ?.let { return it }

        // logErrors only silences this message; the null return still tells the caller that
        // resolution failed.
        if (logErrors) {
            APLogger.error(
                "ContextResolver",
                "Failed to resolve storage parameter $parameter"
            )
        }
        return null
    }

    private fun resolveContext(
        parameter: String,
        logErrors: Boolean
    ): String? {
        return resolveStorage(parameter, logErrors)
    }

    /**
     * Declared as a fun interface so resolvers can be written as lambdas, as in the built-in
     * table; returning null means the value could not be resolved.
     */
    fun interface IResolver {

        fun resolve(parameter: String, logErrors: Boolean): String?
    }

}
