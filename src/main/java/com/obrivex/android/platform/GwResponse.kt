/*
 * Wraps an HTTP status, JSON body and Set-Cookie values; data unwraps a "data" envelope when
 * present, else the body.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

data class GwResponse(
    val status: Int,
    val body: JsonValue,
    val setCookies: List<String> = emptyList(),
) {
    val data: JsonValue get() = body["data"] ?: body
    val code: String? get() = body["code"]?.stringValue
    val ok: Boolean get() = status in 200..299
}
