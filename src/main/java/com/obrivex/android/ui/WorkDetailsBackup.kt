/*
 * Holds a validated backup: the editor object, its documents and the drafts keyed by section.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

internal data class WorkDetailsBackup(
    val editor: JsonValue,
    val documents: List<JsonValue>,
    val drafts: Map<String, String>,
)
