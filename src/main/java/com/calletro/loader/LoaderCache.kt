/*
 * Keeps each body as one file under the directory. fetch always downloads and overwrites, while
 * getCached reads only from disk and returns null when no file exists for the key.
 */
package com.calletro.loader

import com.calletro.plugin.remoteinfo.resolvers.RequestResolver
import com.calletro.plugin.remoteinfo.resolvers.model.Method
import com.calletro.util.AppContext
import network.RequestReader
import java.io.File
import java.net.URLEncoder

/**
 * Downloads files and keeps each under a key in the app's storage, so the copy outlives the run.
 */
class LoaderCache(private val directory: File) {

    data class Entry(val value: String)

    /** Downloads [url] (blocking), stores the body under [key] and returns it. */
    fun fetch(url: String, key: String): Entry {
        val body = RequestReader.readString(RequestResolver.Request(Method.get, url))
        /**
         * Creates the directory on first use so the write below can succeed; if it already exists,
         * nothing changes.
         */
        directory.mkdirs()
        file(key).writeText(body)
        return Entry(body)
    }

    fun getCached(key: String): Entry? = file(key).takeIf { it.isFile }?.let { Entry(it.readText()) }

    /**
     * URL-encoding keeps any key a single flat file name; for example, "a/b" becomes "a%2Fb".
     */
    private fun file(key: String) = File(directory, URLEncoder.encode(key, "UTF-8"))

    companion object {
        // A getter, so every read builds a new instance over the same directory under filesDir.
        val default: LoaderCache
            get() = LoaderCache(File(AppContext.get().filesDir, "loader_cache"))
    }
}
