/*
 * Resolves the promise passed to the constructor with the purchase token when the consumption
 * callback fires.
 */
package app.iap.bridge

import com.calletro.util.APLogger
import com.facebook.react.bridge.Promise

/**
 * purchase consumed callback.
 *
 * @param promise Promise
 */
class PurchaseConsumedHandler(
    promise: Promise
) : PurchasePromiseHandler(promise) {

    override fun onPurchaseConsumed(purchaseToken: String) {
        APLogger.debug("CalletroIAPBridge", "Purchase consumed.")
        // The token received is handed back to the JavaScript caller unchanged.
        promise.resolve(purchaseToken)
    }

}
