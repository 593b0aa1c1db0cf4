/*
 * Tells whether the device's active network is connected.
 */
package com.calletro.util

import android.content.Context
import android.net.ConnectivityManager

object APConnectivity {

    @Suppress("DEPRECATION")
    @JvmStatic
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing service, no active network or a network that is not yet connected all give
        // false.
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
