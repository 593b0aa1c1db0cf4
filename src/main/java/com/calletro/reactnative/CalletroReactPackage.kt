/*
 * React Native asks the package for its native modules and view managers when it builds its
 * instance. The package hands over the loader bridge, the player module and the player view
 * manager.
 */
package com.calletro.reactnative

import com.calletro.analytics.react.ReactAnalyticsAgent
import com.calletro.quickbrickplayerplugin.react.QuickBrickDefaultPlayerManager
import com.calletro.quickbrickplayerplugin.react.QuickBrickDefaultPlayerModule
import com.calletro.ui.quickbrick.modules.ReactNativeAppLoaderBridge
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** The app's modules and views for React Native. */
class CalletroReactPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Stored before the modules are returned, so the analytics agent holds the bridge context
        // from the moment React Native builds its modules.
        ReactAnalyticsAgent.reactContext = reactContext
        return listOf(ReactNativeAppLoaderBridge(reactContext), QuickBrickDefaultPlayerModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*>> =
        listOf(QuickBrickDefaultPlayerManager())
}
