/*
 * Reports video playback to Youbora by giving each player its own Youbora plugin and a router that
 * feeds it. setParams must run first: with no account code, isConfigured stays false and players
 * get no router. playerDidCreate builds the options, registers activity lifecycle callbacks and
 * stores a router. logEvent, stopTrackingSession and resumeTracking act on every stored router.
 * playerDidDismiss removes one player's router and callbacks, and disable removes them all. The
 * two maps keyed by player are filled and emptied together.
 */
package com.calletro.analytics.youbora

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.calletro.analytics.BaseAnalyticsAgent
import com.calletro.analytics.youbora.routers.BaseYouboraPlayerRouter
import com.calletro.analytics.youbora.routers.ExoPlayerRouter
import com.calletro.analytics.youbora.routers.PlayerRouter
import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.plugin_manager.delayedplugin.DelayedPlugin
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerReceiverPlugin
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.OSUtil
import com.facebook.react.uimanager.ThemedReactContext
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import java.util.TreeMap

class YouboraAnalyticsAgent : BaseAnalyticsAgent(), DelayedPlugin, PlayerReceiverPlugin {

    /**
     * Holds the configured account code. An empty value makes isConfigured false, which stops
     * player tracking and the Youbora log hookup.
     */
    private var accountId: String? = null
    /**
     * Holds the storage key used to look up the Youbora username. A blank key skips the lookup
     * entirely.
     */
    private var userIdKey: String? = null

    companion object {
        const val TAG = "YouboraAnalyticsAgent"

        private const val ACCOUNT_CODE = "account_code"
        private const val USER_ID_KEY = "user_identity_storage_key"

        /**
         * Returns an empty string when the key is missing or maps to null, so setParams never
         * stores null in the fields.
         */
        private fun getValue(params: Map<*, *>, key: String): String {
            return params[key]?.toString() ?: ""
        }
    }

    /**
     * The key is split at the first dot: "user.id.x" reads key "id.x" from namespace "user". With
     * no dot, namespace "calletro.v2" is used. Session storage wins over local storage, and
     * silent suppresses the failure log.
     */
    private fun resolveStorage(key: String, silent: Boolean): String? {
        val point = key.indexOf(".")
        val storageKey = if (point == -1) null to key else {
            key.substring(0, point) to key.substring(point + 1)
        }
        return SessionStorage.get(storageKey.second, storageKey.first ?: "calletro.v2")
            ?: LocalStorage.get(storageKey.second, storageKey.first ?: "calletro.v2")
            ?: if (silent) null else {
                APLogger.error(TAG, "Failed to resolve storage parameter $key")
                null
            }
    }

    /**
     * Starts with the activity of the player view's context, or null if that context is not a
     * ThemedReactContext. Youbora's activity is then kept current through callbacks. These
     * callbacks are stored per player so that dismissing the player, or stopAllTrackers, can
     * unregister them.
     */
    private fun setActivityForYoubora(youbora: Plugin, plugin: PlayerSenderPlugin) {

        // set current activity for youbora
        val themedReactContext = plugin.senderView.context as? ThemedReactContext
        youbora.activity = themedReactContext?.currentActivity

        // listen for activity callbacks in order to update activity for youbora
        (AppContext.get() as Application).registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) { /* ignore */
            }

            override fun onActivityStarted(activity: Activity) { /* ignore */
            }

            override fun onActivityDestroyed(activity: Activity) {
                // Only the activity that matches youbora.activity clears it; other destroyed
                // activities change nothing.
                if (youbora.activity == activity) {
                    youbora.activity = null
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { /* ignore */
            }

            override fun onActivityStopped(activity: Activity) { /* ignore */
            }

            // Any activity created anywhere in the app becomes Youbora's activity, not only the
            // one hosting this player.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                youbora.activity = activity
            }

            override fun onActivityResumed(activity: Activity) { /* ignore */
            }
        }.also { activityCallbacks[plugin] = it })
    }

    /**
     * Holds one router per player. An entry exists only between playerDidCreate and
     * playerDidDismiss, or until disable runs.
     */
    private val playerRouters = mutableMapOf<PlayerSenderPlugin, BaseYouboraPlayerRouter>()

    // The activity callbacks registered for each player, unregistered when its router goes.
    private val activityCallbacks = mutableMapOf<PlayerSenderPlugin, Application.ActivityLifecycleCallbacks>()

    /**
     * Closes every router and unregisters every callback, leaving both maps empty. This is the
     * whole teardown done by disable.
     */
    private fun stopAllTrackers() {
        playerRouters.values.forEach { router -> router.close() }
        playerRouters.clear()
        activityCallbacks.values.forEach { (AppContext.get() as Application).unregisterActivityLifecycleCallbacks(it) }
        activityCallbacks.clear()
    }

    override fun initializeAnalyticsAgent(context: Context) {
        super.initializeAnalyticsAgent(context)

        // Returns before the log hookup, so an unconfigured agent never routes Youbora messages
        // into APLogger.
        if (TextUtils.isEmpty(accountId)) {
            APLogger.error(
                TAG,
                "Failed to initialize plugin. Missing configuration parameter: $ACCOUNT_CODE"
            )
            return
        }

        // VERBOSE lets every level reach the logger below. Each level is mapped to the matching
        // APLogger level, and SILENT messages are dropped.
        YouboraLog.setDebugLevel(YouboraLog.Level.VERBOSE)
        YouboraLog.addLogger(object : YouboraLog.YouboraLogger {
            override fun logYouboraMessage(message: String, level: YouboraLog.Level) {
                when (level) {
                    YouboraLog.Level.SILENT -> { /* ignore */
                    }
                    YouboraLog.Level.ERROR -> APLogger.error(TAG, message)
                    YouboraLog.Level.WARNING -> APLogger.warn(TAG, message)
                    YouboraLog.Level.NOTICE -> APLogger.info(TAG, message)
                    YouboraLog.Level.DEBUG -> APLogger.debug(TAG, message)
                    YouboraLog.Level.VERBOSE -> APLogger.verbose(TAG, message)
                }
            }
        })
    }

    override fun logEvent(eventName: String, params: TreeMap<String, String>) {
        super.logEvent(eventName, params)

        // The same event and parameters go to every active router, one per live player.
        playerRouters.values.forEach { router ->
            router.routeEvent(eventName, params)
        }
    }

    override fun playerDidCreate(player: PlayerSenderPlugin) {
        if (!isConfigured) {
            return
        }
        // A second call for the same player logs an error and keeps the existing router, rather
        // than building a new plugin.
        if (playerRouters.containsKey(player)) {
            APLogger.error(
                TAG,
                "Router for player instance already exist, playerDidCreate called twice?"
            )
            return
        }

        val options = Options()
        options.setAccountCode(accountId)
        options.setAppName(OSUtil.getApplicationName())
        options.setAppReleaseVersion("${OSUtil.getZappAppVersion()} (${OSUtil.getAppVersionCode(AppContext.get())})")
        // The lookup is silent, so a key with no stored value sets a null username without logging
        // a failure.
        options.setUsername(if (userIdKey.isNullOrBlank()) null else resolveStorage(userIdKey!!, true))
        options.setDeviceType(
            when {
                // The checks run in order, so a device that passes both isTv and isFireTv is
                // reported as "Android TV".
                OSUtil.isTv() -> "Android TV"
                OSUtil.isFireTv(AppContext.get()) -> "Fire TV"
                OSUtil.isTablet() -> "Android Tablet"
                else -> "Android Mobile"
            }
        )
        val youbora = Plugin(options, AppContext.get())

        setActivityForYoubora(youbora, player)

        // Uses ExoPlayerRouter when tryCreate returns one, and otherwise falls back to
        // PlayerRouter. Only the ExoPlayer router gets a custom media id from the player's entry.
        val router = ExoPlayerRouter.tryCreate(player, youbora) ?: PlayerRouter(youbora)

        (router as? ExoPlayerRouter)?.apply {
            setCustomMediaIdIfNecessary(player.entry)
        }

        playerRouters[player] = router
    }

    override fun playerDidFinishPlayItem(
        player: PlayerSenderPlugin,
        completionListener: PlayerEventCompletionListener
    ) {
        // No per-item work is done here; the listener is completed at once with true.
        completionListener.onFinish(true)
    }

    override fun playerDidDismiss(player: PlayerSenderPlugin) {
        if (!isConfigured) {
            return
        }
        // Callbacks are unregistered before the router is closed. A missing router means there was
        // no matching playerDidCreate or this is a second dismiss, and it only logs an error.
        activityCallbacks.remove(player)?.let { (AppContext.get() as Application).unregisterActivityLifecycleCallbacks(it) }
        playerRouters.remove(player)?.close() ?: APLogger.error(
            TAG,
            "Router for player instance does not exist, playerDidCreate was not called or playerDidDismiss called twice?"
        )
    }

    override fun resumeTracking(context: Context) {
        super.resumeTracking(context)
        // Re-enables the routers kept in the map by stopTrackingSession.
        playerRouters.values.forEach { router ->
            router.enable()
        }
    }

    override fun setParams(params: Map<*, *>) {
        super.setParams(params)

        accountId = getValue(params, ACCOUNT_CODE)
        userIdKey = getValue(params, USER_ID_KEY)
    }

    override fun stopTrackingSession(context: Context?) {
        super.stopTrackingSession(context)
        // Disables the routers but leaves them in the map, so resumeTracking can enable them
        // again.
        playerRouters.values.forEach { router ->
            router.disable()
        }
    }

    /**
     * Progress updates are ignored; the routers get their data elsewhere.
     */
    override fun playerProgressUpdate(player: PlayerSenderPlugin, positionMs: Long, durationMs: Long) {}

    override fun disable(): Boolean {
        // Tears down every player's tracking and always reports success.
        stopAllTrackers()
        return true
    }

    override fun getDependencyType(): String {
        // Picks PlayerReceiverPlugin's version of getDependencyType out of the supertypes this
        // class inherits from.
        return super<PlayerReceiverPlugin>.getDependencyType()
    }

    // Private methods ------------------------------------------------------------------------------

    private val isConfigured get() = !TextUtils.isEmpty(accountId)
}
