/*
 * Settles the promise passed to the constructor with true once the purchase acknowledgement
 * callback fires.
 */
package app.iap.bridge

import com.calletro.util.APLogger
import com.facebook.react.bridge.Promise

/**
 * purchase acknowledged callback.
 *
 * @param promise Promise
 */
class PurchaseAcknowledgedHandler(
    promise: Promise
) : PurchasePromiseHandler(promise) {

    override fun onPurchaseAcknowledged() {
        APLogger.debug("CalletroIAPBridge", "Purchases was acknowledged.")
        // Resolves with a fixed true, carrying no purchase data.
        promise.resolve(true)
    }
}
