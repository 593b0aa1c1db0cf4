// Stand-in for the billing library's purchase (not served): plain purchase data.
package billing

data class Purchase(
    val orderId: String,
    val productId: String,
    val purchaseToken: String,
    val purchaseTime: Long
) {
    fun toMap(): Map<String, Any> = mapOf(
        "orderId" to orderId,
        "productId" to productId,
        "purchaseToken" to purchaseToken,
        "purchaseTime" to purchaseTime
    )
}
