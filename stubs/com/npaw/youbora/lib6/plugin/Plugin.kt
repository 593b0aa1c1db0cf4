// Stand-in for the Youbora analytics service's plugin and options (not served; an analytics service): the
// plugin keeps its adapter and activity and logs through YouboraLog what it would send when the adapter fires.
package com.npaw.youbora.lib6.plugin

import android.app.Activity
import android.content.Context
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.adapter.PlayerAdapter

class Options {
    internal val values = linkedMapOf<String, String?>()

    /** Sets the account code. */
    fun setAccountCode(accountCode: String?) {
        values["accountCode"] = accountCode
    }

    /** Sets the app name. */
    fun setAppName(appName: String?) {
        values["appName"] = appName
    }

    /** Sets the app release version. */
    fun setAppReleaseVersion(appReleaseVersion: String?) {
        values["appReleaseVersion"] = appReleaseVersion
    }

    /** Sets the device type. */
    fun setDeviceType(deviceType: String?) {
        values["deviceType"] = deviceType
    }

    /** Sets the user name. */
    fun setUsername(username: String?) {
        values["username"] = username
    }
}

class Plugin(private val options: Options, context: Context) {
    /** The activity. */
    var activity: Activity? = null
    private var adapter: PlayerAdapter<*>? = null
    private var enabled = true

    /** Sets the adapter. */
    fun setAdapter(adapter: PlayerAdapter<*>) {
        this.adapter?.plugin = null
        adapter.plugin = this
        this.adapter = adapter
    }

    /** The adapter. */
    fun getAdapter(): PlayerAdapter<*>? = adapter

    /** Removes the adapter. */
    fun removeAdapter() {
        adapter?.plugin = null
        adapter = null
    }

    /** Disables sending. */
    fun disable() {
        enabled = false
    }

    /** Enables sending. */
    fun enable() {
        enabled = true
    }

    /**
     * Only logs the event with the options at NOTICE, whereas Youbora's plugin sends it to its
     * analytics service.
     */
    internal fun send(event: String, adapter: PlayerAdapter<*>) {
        if (!enabled) return
        YouboraLog.log(
            YouboraLog.Level.NOTICE,
            "$event ${options.values} resource=${adapter.getResource()} title=${adapter.getTitle()} duration=${adapter.getDuration()} playhead=${adapter.getPlayhead()}"
        )
    }
}
