/*
 * Checks what each purchase handler resolves its promise with: true on acknowledge, the purchase
 * token on consume, and an array of purchase maps on restore, which is empty for an empty list.
 */
package app.iap.bridge

import billing.Purchase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.TestPromise

@RunWith(RobolectricTestRunner::class)
class PurchaseHandlersTest {

    @Test
    fun handlersResolveWhatJsExpects() {
        val acknowledged = TestPromise()
        PurchaseAcknowledgedHandler(acknowledged).onPurchaseAcknowledged()
        assertEquals(true, acknowledged.value)

        val consumed = TestPromise()
        PurchaseConsumedHandler(consumed).onPurchaseConsumed("token-1")
        assertEquals("token-1", consumed.value)

        val restored = TestPromise()
        PurchasesRestoredHandler(restored).onPurchasesRestored(
            listOf(Purchase("o1", "p1", "t1", 1L), Purchase("o2", "p2", "t2", 2L))
        )
        // Restored purchases reach JS as an array of maps, so the test reads the token and product
        // fields back in input order.
        val maps = (restored.value as com.facebook.react.bridge.ReadableArray).toArrayList()
        assertEquals(listOf("t1", "t2"), maps.map { (it as Map<*, *>)["purchaseToken"] })
        assertEquals("p1", (maps[0] as Map<*, *>)["productId"])

        val none = TestPromise()
        PurchasesRestoredHandler(none).onPurchasesRestored(emptyList())
        assertEquals(emptyList<Any>(), (none.value as com.facebook.react.bridge.ReadableArray).toArrayList())
    }
}
