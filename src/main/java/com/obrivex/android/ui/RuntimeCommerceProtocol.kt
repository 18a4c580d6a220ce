/*
 * Connects the page's commerce calls to native code. The iOS script defines WovoonNativeCommerce,
 * which sends messages to a WebKit handler and passes replies from receive to its listeners.
 * runtimeCommerceRequest accepts one kind of incoming request, and runtimeCommerceReply builds the
 * matching reply.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

/** Exposes `WovoonNativeCommerce` to the page, backed by the WebKit message handler on iOS. */
val runtimeCommerceIosScript: String = "(()=>{const listeners=new Set();" +
    "Object.defineProperty(window,'WovoonNativeCommerce',{value:{\n" +
    "postMessage:v=>window.webkit.messageHandlers.wovoonCommerce.postMessage(v),\n" +
    "addEventListener:(type,fn)=>{if(type==='message')listeners.add(fn)},\n" +
    "removeEventListener:(type,fn)=>{if(type==='message')listeners.delete(fn)},\n" +
    "receive:v=>{for(const fn of listeners)try{fn({data:v})}catch{}}\n" +
    "}})})();"

/** Accepts only a main-frame, same-origin "open" request with a valid id and order UUID. */
fun runtimeCommerceRequest(raw: String, mainFrame: Boolean, source: String, expected: String): RuntimeCommerceRequest? {
    if (!mainFrame || raw.length > 2048 || !isSameRuntimeOrigin(source, expected)) return null
    // A parse result of null rejects the message.
    val object_ = JsonValue.parseLenient(raw) ?: return null
    if (object_["channel"]?.stringValue != "wovoon:commerce:v1" || object_["action"]?.stringValue != "open") return null
    val id = object_["id"]?.stringValue ?: return null
    val orderId = object_["orderId"]?.stringValue ?: return null
    // orderId must be a UUID in either letter case, while id allows 1 to 96 letters, digits,
    // underscores or hyphens.
    if (!Regex("[a-zA-Z0-9_-]{1,96}").matches(id) ||
        !Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").matches(orderId)
    ) return null
    return RuntimeCommerceRequest(id, orderId)
}

/**
 * The reply repeats the request id so the page can match it to its open call.
 */
fun runtimeCommerceReply(id: String, status: String): String = JsonValue.obj(mapOf(
    "channel" to JsonValue.str("wovoon:commerce:v1"), "id" to JsonValue.str(id), "status" to JsonValue.str(status),
)).serialized()
