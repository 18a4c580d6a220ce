/*
 * Checks what a game page posts before native ad and reward code acts on it. Each function returns
 * null as soon as any check fails, so callers treat null as a rejected message. runtimeAdMessage
 * checks the raw string's frame, length and origin before parsing it, then checks the channel, id
 * and action. runtimeRewardBinding matches reward fields to a request id, and runtimeAdBounds
 * scales a page rectangle into container pixels.
 */
package com.obrivex.android.ui

import org.json.JSONObject

/** Returns the only message shape accepted from verified untrusted game pages. */
fun runtimeAdMessage(raw: String, mainFrame: Boolean, source: String, expected: String): JSONObject? {
    if (!mainFrame || raw.length > 4096 || !isSameRuntimeOrigin(source, expected)) return null
    // Malformed JSON gives null through runCatching instead of throwing.
    val message = runCatching { JSONObject(raw) }.getOrNull() ?: return null
    // A numeric id fails the String check, so getString on the next line only sees real strings.
    if (message.opt("channel") != "wovoon:ads:v1" || message.opt("id") !is String) return null
    if (!Regex("[A-Za-z0-9_-]{1,96}").matches(message.getString("id"))) return null
    // Only the action is limited to these four names; other fields pass through unchecked.
    if (message.opt("action") !in listOf("capabilities", "show", "destroy", "resize")) return null
    return message
}

internal fun runtimeRewardBinding(value: JSONObject, requestId: String?): RuntimeRewardBinding? {
    val userId = value.optString("userId")
    val customData = value.optString("customData")
    val reward = value.optString("rewardName")
    val amount = value.optInt("rewardAmount", 0)
    // The caller's request id must be a lowercase UUID and equal the payload's requestId;
    // otherwise the whole binding is rejected.
    val boundRequestId = requestId?.takeIf {
        Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(it) &&
            value.optString("requestId") == it
    } ?: return null
    // customData must read "dev:" or "prod:", then the bound request id, a colon and 64 lowercase
    // hex digits. A missing rewardAmount defaults to 0 and fails the 1..10_000 range.
    if (!Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(userId) ||
        !Regex("(dev|prod):$boundRequestId:[0-9a-f]{64}").matches(customData) ||
        reward.isBlank() || reward.length > 40 || reward.any { it.isISOControl() } ||
        amount !in 1..10_000
    ) return null
    return RuntimeRewardBinding(userId, customData, reward, amount)
}

/** Maps the page's ad rectangle into container pixels, rejecting impossible layouts. */
fun runtimeAdBounds(rect: JSONObject?, width: Int, height: Int): RuntimeAdBounds? {
    rect ?: return null
    if (!rect.optBoolean("visible") || width <= 0 || height <= 0) return null
    val x = rect.optDouble("x")
    val y = rect.optDouble("y")
    val adWidth = rect.optDouble("width")
    val adHeight = rect.optDouble("height")
    val viewportWidth = rect.optDouble("viewportWidth")
    val viewportHeight = rect.optDouble("viewportHeight")
    // optDouble yields NaN for missing keys, so absent fields fail here; the ad must be at least
    // 320 by 50 page units.
    if (listOf(x, y, adWidth, adHeight, viewportWidth, viewportHeight).any { it.isInfinite() || it.isNaN() } ||
        viewportWidth <= 0 || viewportHeight <= 0 || x < 0 || y < 0 ||
        adWidth < 320.0 || adHeight < 50.0 ||
        x + adWidth > viewportWidth || y + adHeight > viewportHeight
    ) return null
    // Example: width 1080 over viewportWidth 360 gives 3.0, so a vertical scale from 2.55 to 3.45
    // passes the 15% tolerance.
    val expectedContentScale = width / viewportWidth
    val actualScale = height / viewportHeight
    if (kotlin.math.abs(actualScale - expectedContentScale) > expectedContentScale * 0.15) return null
    // Both axes use the horizontal scale once the aspect ratios are known to agree.
    return RuntimeAdBounds(
        (x * expectedContentScale).toInt(), (y * expectedContentScale).toInt(),
        (adWidth * expectedContentScale).toInt(), (adHeight * expectedContentScale).toInt()
    )
}
