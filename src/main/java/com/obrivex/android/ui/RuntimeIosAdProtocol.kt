/*
 * Filters messages from the iOS web runtime's ad bridge and checks reward payloads before they are
 * honoured. The injected script defines a window object. Its postMessage forwards to a native
 * message handler, and its receive passes a value to every registered message listener while
 * ignoring listener errors. iosRuntimeAdMessage accepts a posted string only from the main frame
 * of a matching origin. iosRewardBinding ties a reward to its request id.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

private const val IOS_AD_MAX_MESSAGE_LENGTH = 4096
private val IosRuntimeAdActions = setOf("capabilities", "show", "destroy", "resize")
private val IosAdRequestId = Regex("[A-Za-z0-9_-]{1,96}")
private val IosAdUuid = Regex(
    "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}",
)
internal val runtimeIosAdScript =
    """
    (()=>{const listeners=new Set();Object.defineProperty(window,'WovoonNativeAds',{value:{
    postMessage:v=>window.webkit.messageHandlers.wovoonAds.postMessage(v),
    addEventListener:(type,fn)=>{if(type==='message')listeners.add(fn)},
    removeEventListener:(type,fn)=>{if(type==='message')listeners.delete(fn)},
    receive:v=>{for(const fn of listeners)try{fn({data:v})}catch{}}
    }})})();
    """.trimIndent()
/**
 * Returns null on any failed check: oversized text, a failed lenient parse, a wrong channel, an
 * unlisted action, or an id that is not 1 to 96 letters, digits, underscores or hyphens.
 */
internal fun iosRuntimeAdMessage(
    raw: String,
    mainFrame: Boolean,
    source: String,
    expected: String,
): JsonValue? {
    if (!mainFrame || raw.length > IOS_AD_MAX_MESSAGE_LENGTH ||
        !isSameRuntimeOrigin(source, expected)) return null
    val value = JsonValue.parseLenient(raw) ?: return null
    return value.takeIf {
        it["channel"]?.stringValue == "wovoon:ads:v1" &&
            it["action"]?.stringValue in IosRuntimeAdActions &&
            (it["id"]?.stringValue?.matches(IosAdRequestId) ?: false)
    }
}
/**
 * An amount of 5.0 passes, while 5.5, 0.0 and 10001.0 fail. customData must be dev or prod, then
 * the request id, then 64 lowercase hex digits.
 */
internal fun iosRewardBinding(reward: JsonValue, requestId: String?): Boolean {
    val kind = reward["rewardName"]?.stringValue
        ?: return false
    val amount = (reward["rewardAmount"] as? JsonValue.Num)
        ?.value
        ?: return false
    // requestId is already checked against the UUID pattern before it is placed in the custom data pattern
    return requestId?.matches(IosAdUuid) == true &&
        reward["requestId"]?.stringValue == requestId &&
        reward["userId"]?.stringValue?.matches(IosAdUuid) == true &&
        reward["customData"]?.stringValue?.matches(Regex("(dev|prod):$requestId:[0-9a-f]{64}")) == true &&
        kind.isNotBlank() && kind.length <= 40 &&
        kind.none(Char::isISOControl) &&
        amount.isFinite() && amount == amount.toInt().toDouble() && amount in 1.0..10_000.0
}
