/*
 * Describes one service call; by default the body is an empty JSON object and the completion
 * callback does nothing.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

internal data class ServiceAction(
    val title: String,
    val message: String,
    val path: String,
    val method: String,
    val body: JsonValue = JsonValue.obj(emptyMap()),
    val completed: (JsonValue) -> Unit = {}
)
