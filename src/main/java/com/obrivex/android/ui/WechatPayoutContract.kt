/*
 * Checks each parameter's format and length, then joins them in mchId, appId, package order.
 */
package com.obrivex.android.ui

import io.ktor.http.encodeURLParameter

/** 校验并序列化微信 SDK 参数，各值均做 URL 编码。 */
fun wechatPayoutQuery(appId: String, merchantId: String, packageInfo: String): String {
    require(appId.matches(Regex("wx[A-Za-z0-9]{16}"))) { "微信应用标识无效" }
    require(merchantId.matches(Regex("[0-9]{6,20}"))) { "微信商户标识无效" }
    require(packageInfo.isNotBlank() && packageInfo.length <= 1024) { "收款参数无效，请刷新原单" }
    val query = "mchId=${merchantId.encodeURLParameter()}&appId=${appId.encodeURLParameter()}&package=${packageInfo.encodeURLParameter()}"
    // Checked after encoding, because percent-encoding can make the package longer than its raw
    // 1024 characters.
    require(query.length <= 2048) { "收款参数过长，请联系平台核对原单" }
    return query
}
