/*
 * A single-method callback that receives a named event with a JSON-valued payload.
 */
package com.obrivex.android.core

fun interface EventSink {
    fun emit(name: String, payload: Map<String, JsonValue>)
}
