// Stand-in for ExoPlayer 2's utilities (not served).
package com.google.android.exoplayer2.util

import android.content.Context
import android.os.Build

object Util {
    @JvmStatic
    fun getUserAgent(context: Context, applicationName: String): String {
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        // Omits the ExoPlayerLib version that ExoPlayer appends.
        return "$applicationName/$version (Linux; Android ${Build.VERSION.RELEASE})"
    }
}
