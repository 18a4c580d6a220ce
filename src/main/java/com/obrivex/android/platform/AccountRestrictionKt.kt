/*
 * Builds an AccountRestriction from the fields of a gateway response's data.
 */
package com.obrivex.android.platform

fun accountRestriction(response: GwResponse): AccountRestriction {
    val data = response.data
    // A blank or missing reason gets a fixed fallback message, and a blank appeal token becomes
    // null.
    return AccountRestriction(
        suspensionId = data.get("suspensionId")?.stringValue.orEmpty(),
        reason = data.get("reason")?.stringValue?.takeIf { it.isNotBlank() }
            ?: "账号已停用，请联系平台核查",
        expiresAt = data.get("expiresAt")?.stringValue,
        appealToken = data.get("appealToken")?.stringValue?.takeIf { it.isNotBlank() },
    )
}
