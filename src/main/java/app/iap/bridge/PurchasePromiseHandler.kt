/*
 * Every callback here is a no-op, so a handler that overrides none of them never settles its
 * promise.
 */
package app.iap.bridge

import billing.Purchase
import com.facebook.react.bridge.Promise

/**
 * Base of the purchase callbacks that settle a JS promise; each handler overrides the callback it
 * answers.
 */
open class PurchasePromiseHandler(protected val promise: Promise) {

    open fun onPurchaseAcknowledged() {}

    open fun onPurchaseConsumed(purchaseToken: String) {}

    open fun onPurchasesRestored(purchases: List<Purchase>) {}
}
