package com.calletro.util

import android.content.Context

object OSUtil {

    @JvmStatic
    fun hasNetworkConnection(context: Context): Boolean = APConnectivity.isConnected(context)
}
