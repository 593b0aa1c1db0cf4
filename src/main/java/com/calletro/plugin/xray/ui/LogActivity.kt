/*
 * Hosts the settings fragment and points remote logging at the plugin's configured URL, using a
 * PIN as the token.
 */
package com.calletro.plugin.xray.ui

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin.xray.ui.fragments.SettingsLoggingFragment

/** Shows the XRay logging settings. */
class LogActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on first creation. After a recreation the fragment manager restores the
        // fragment itself, and replacing it would swap in a fresh instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsLoggingFragment.newInstance())
                .commit()
        }
    }

    /** Connects remote logging with the given PIN as its token. */
    fun changeTarget(pin: String) {
        // Does nothing when no XRayPlugin has been created.
        val plugin = XRayPlugin.getInstance() ?: return
        val settings = plugin.getEffectiveSettings()
        settings.setRemoteLogUrl(plugin.remoteLogUrl)
        settings.setRemoteLogToken(pin)
        plugin.applySettings(settings)
    }
}
