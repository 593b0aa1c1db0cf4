// Stand-in for React Native's view event emitter (not served): a JS module interface.
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.ReadableMap

interface RCTEventEmitter {
    fun receiveEvent(targetTag: Int, eventName: String, event: ReadableMap?)
}
