/*
 * Checks a payment-order JSON against the expected app and order, then builds a checkout whose
 * redirect exists only for PAYING orders and must be an HTTPS Alipay URL. Any failed check throws
 * from require or error.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.URLProtocol
import io.ktor.http.Url

fun runtimePurchaseCheckout(
    value: JsonValue, appId: String, orderId: String,
): RuntimePurchaseCheckout {
    // A missing field reads as null and so fails the match.
    require(value["appId"]?.stringValue == appId) { "支付订单不属于当前作品" }
    require(value["orderId"]?.stringValue == orderId) { "支付订单不属于当前作品" }
    val amount = (value["amountCents"] as? JsonValue.Num)?.value ?: error("支付金额无效")
    // Amount must be a positive whole number within Int range: 1999.0 passes, but 19.99 and 0.0
    // fail.
    require(amount.isFinite() && amount > 0 && amount <= Int.MAX_VALUE && amount == amount.toLong().toDouble())
    require(value["currency"]?.stringValue == "CNY")
    val status = value["status"]?.stringValue ?: ""
    require(status in setOf("CREATED", "PAYING", "PAID", "PAID_REVIEW", "FULFILLED", "FAILED", "EXPIRED", "REFUNDING", "PARTIALLY_REFUNDED", "REFUNDED"))
    val redirect = if (status == "PAYING") {
        require(value["provider"]?.stringValue == "ALIPAY") { "请使用游戏中的二维码支付" }
        require(value["checkoutType"]?.stringValue == "REDIRECT") { "请使用游戏中的二维码支付" }
        (value["checkoutPayload"]?.stringValue ?: error("支付地址尚未就绪"))
            .also { require(allowedPurchaseRedirect(it)) { "支付地址校验失败" } }
    } else {
        null
    }
    // A missing orderNo becomes empty, and any orderNo is cut to 48 characters.
    return RuntimePurchaseCheckout(orderId, (value["orderNo"]?.stringValue ?: "").take(48), amount.toLong(), status, redirect)
}

/**
 * Parse errors yield false; needs port 443, no user info, and an exact or subdomain host, so
 * "evilalipay.com" fails.
 */
fun allowedPurchaseRedirect(raw: String): Boolean = runCatching {
    val url = Url(raw)
    url.protocol.name == "https" && url.user.isNullOrEmpty() && url.password.isNullOrEmpty()
        && url.port == URLProtocol.HTTPS.defaultPort
        && (url.host == "alipay.com" || url.host.endsWith(".alipay.com")
        || url.host == "alipaydev.com" || url.host.endsWith(".alipaydev.com"))
}.getOrDefault(false)
