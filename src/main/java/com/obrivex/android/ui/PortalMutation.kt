/*
 * Bundles a request for a path (either a delete or a call with a JSON body) with dialog texts and
 * success and failure callbacks.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

data class PortalMutation(
    val title: String,
    val message: String,
    val path: String,
    val delete: Boolean = false,
    val body: JsonValue = JsonValue.obj(emptyMap()),
    val confirmLabel: String = "确认",
    val successMessage: String = "操作已完成",
    val destructive: Boolean = false,
    val onSuccess: () -> Unit = {},
    val onFailure: () -> Unit = {}
)
