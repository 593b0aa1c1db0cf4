/*
 * Converts a purchase to a native bridge map built from the purchase's own toMap.
 */
package app.iap.bridge

import billing.Purchase
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableNativeMap

object PurchaseMapper {

    /** The purchase as a bridge map. */
    fun wrap(purchase: Purchase): WritableNativeMap = Arguments.makeNativeMap(purchase.toMap())
}
