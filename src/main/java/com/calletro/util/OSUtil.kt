/*
 * Gives device and app facts: network state, app name and version, and form factor. The methods
 * with no context parameter read AppContext, so it must be set first.
 */
package com.calletro.util

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import androidx.core.content.pm.PackageInfoCompat

object OSUtil {

    @JvmStatic
    fun hasNetworkConnection(context: Context): Boolean = APConnectivity.isConnected(context)

    @JvmStatic
    fun getApplicationName(): String = AppContext.get().let { it.applicationInfo.loadLabel(it.packageManager).toString() }

    /**
     * versionName can be null in the package info; it then becomes an empty string.
     */
    @JvmStatic
    fun getZappAppVersion(): String = packageInfo(AppContext.get()).versionName.orEmpty()

    @JvmStatic
    fun getAppVersionCode(context: Context): Long = PackageInfoCompat.getLongVersionCode(packageInfo(context))

    @JvmStatic
    fun isTv(): Boolean =
        (AppContext.get().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION

    @JvmStatic
    fun isFireTv(context: Context): Boolean = context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")

    /**
     * A smallest width of 600 dp or more counts as a tablet, so a 601 dp device is one and a 411
     * dp phone is not.
     */
    @JvmStatic
    fun isTablet(): Boolean = AppContext.get().resources.configuration.smallestScreenWidthDp >= 600

    /**
     * cloneInContext gives a new inflater, so a factory set on it leaves the shared one unchanged.
     */
    @JvmStatic
    fun getLayoutInflater(context: Context): LayoutInflater = LayoutInflater.from(context).cloneInContext(context)

    private fun packageInfo(context: Context) = context.packageManager.getPackageInfo(context.packageName, 0)
}
