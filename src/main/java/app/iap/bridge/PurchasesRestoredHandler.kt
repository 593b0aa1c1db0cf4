/*
 * Turns restored purchases into a React Native array and resolves the promise passed to the
 * constructor with it; the log entry uses each purchase's toMap, while the returned entries come
 * from PurchaseMapper.wrap.
 */
package app.iap.bridge

import billing.Purchase
import com.calletro.util.APLogger
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeArray

/**
 * purchases restored callback.
 *
 * @param promise Promise
 */
class PurchasesRestoredHandler(
    promise: Promise
) : PurchasePromiseHandler(promise) {

    override fun onPurchasesRestored(purchases: List<Purchase>) {
        APLogger.logger.debug(
            "CalletroIAPBridge", "${purchases.size} purchases were restored.", mapOf(
                "purchases" to purchases.map { it.toMap() }
            )
        )
        // An empty purchase list still resolves, with an empty array.
        val result = WritableNativeArray()
        for (purchase in purchases) {
            val map = PurchaseMapper.wrap(purchase)
            result.pushMap(map)
        }
        promise.resolve(result)
    }
}
