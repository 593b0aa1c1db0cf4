/*
 * DataLoader writes the remote configuration text here, and other code reads it back. The
 * properties file is read from the raw resource on the first getProperty, which needs AppContext
 * set.
 */
package com.calletro.util

import resources.R
import java.util.Properties

/**
 * The remote configuration loaded at start, and the app properties shipped with the app.
 */
object AppData {
    /**
     * Volatile because DataLoader writes it on an IO thread while other threads read it.
     */
    @Volatile
    private var remoteConfigurationJson: String? = null

    private val properties by lazy {
        Properties().apply { AppContext.get().resources.openRawResource(R.raw.app_properties).use { load(it) } }
    }

    @JvmStatic
    fun getRemoteConfigurationJson(): String? = remoteConfigurationJson

    @JvmStatic
    fun setRemoteConfigurationJson(json: String?) {
        remoteConfigurationJson = json
    }

    @JvmStatic
    fun getProperty(key: String): String? = properties.getProperty(key)
}
