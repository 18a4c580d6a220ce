/*
 * Holder for checkout fields; toString prints only status, leaving out ids, amount and redirect.
 */
package com.obrivex.android.platform

class RuntimePurchaseCheckout(
    val orderId: String,
    val orderNo: String,
    val amountCents: Long,
    val status: String,
    val redirect: String?,
) {
    override fun toString(): String = "RuntimePurchaseCheckout(status=$status)"
}
