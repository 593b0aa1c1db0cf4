// Stand-in for the Youbora analytics service's plugin and options (not served; an analytics service): the
// plugin keeps its adapter and activity and logs through YouboraLog what it would send when the adapter fires.
package com.npaw.youbora.lib6.plugin

import android.app.Activity
import android.content.Context
import com.npaw.youbora.lib6.YouboraLog
import y8.c_2

class Options {
    internal val values = linkedMapOf<String, String?>()

    /** Sets the account code. */
    fun Q1(accountCode: String?) {
        values["accountCode"] = accountCode
    }

    /** Sets the app name. */
    fun R1(appName: String?) {
        values["appName"] = appName
    }

    /** Sets the app release version. */
    fun S1(appReleaseVersion: String?) {
        values["appReleaseVersion"] = appReleaseVersion
    }

    /** Sets the device type. */
    fun T1(deviceType: String?) {
        values["deviceType"] = deviceType
    }

    /** Sets the user name. */
    fun V1(username: String?) {
        values["username"] = username
    }
}

class a_2(private val options: Options, context: Context) {
    private var activity: Activity? = null
    private var adapter: c_2<*>? = null
    private var enabled = true

    /** Sets the activity. */
    fun S4(activity: Activity?) {
        this.activity = activity
    }

    /** The activity. */
    fun E0(): Activity? = activity

    /** Sets the adapter. */
    fun T4(adapter: c_2<*>) {
        this.adapter?.plugin = null
        adapter.plugin = this
        this.adapter = adapter
    }

    /** The adapter. */
    fun i1(): c_2<*>? = adapter

    /** Removes the adapter. */
    fun f4() {
        adapter?.plugin = null
        adapter = null
    }

    /** Disables sending. */
    fun v0() {
        enabled = false
    }

    /** Enables sending. */
    fun w0() {
        enabled = true
    }

    internal fun send(event: String, adapter: c_2<*>) {
        if (!enabled) return
        YouboraLog.a.log(
            YouboraLog.Level.NOTICE,
            "$event ${options.values} resource=${adapter.getResource()} title=${adapter.getTitle()} duration=${adapter.getDuration()} playhead=${adapter.getPlayhead()}"
        )
    }
}
