/*
 * Turns a gateway response into an identity verification status, and throws unless the response is
 * marked successful.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

fun parseGuestIdentityStatus(response: GwResponse): ComplianceIdentityStatus {
    val body = response.body
    if (!response.ok || body.get("success") != JsonValue.Bool(true)) error("实名状态响应未确认成功")
    val code = body.get("code")
    // An absent or null code passes, as does the string "0" or the number 0. Any other code
    // throws.
    if (code != null && code !== JsonValue.Null && code != JsonValue.Str("0") && (code as? JsonValue.Num)?.value != 0.0) error("实名状态响应未确认成功")
    val data = body.get("data")?.takeIf { it.objectValue != null } ?: error("实名状态响应格式异常")
    // Only these three exact uppercase strings map to a status. A missing value or any other value
    // throws.
    return when ((data.get("identityStatus") as? JsonValue.Str)?.value) {
        "VERIFIED" -> ComplianceIdentityStatus.VERIFIED
        "PENDING" -> ComplianceIdentityStatus.PENDING
        "UNVERIFIED" -> ComplianceIdentityStatus.UNVERIFIED
        else -> error("实名状态响应格式异常")
    }
}
