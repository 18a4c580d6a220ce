/*
 * Resource state that starts as loading with no data; reload is optional.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

data class PortalResource(
    val data: JsonValue? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val reload: (() -> Unit)? = null
)
