/*
 * The startup hook contract: each hook reports completion through its listener, and that call
 * starts the next hook.
 */
package com.calletro.plugin_manager.hook

import android.content.Context

fun interface HookListener {
    fun onHookFinished()
}

interface ApplicationLoaderHookUpI {
    fun executeOnStartup(context: Context, listener: HookListener)

    fun executeOnApplicationReady(context: Context, listener: HookListener)
}
