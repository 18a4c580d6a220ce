/*
 * Completion callback that ignores the request result and only calls refresh.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

internal class PortalCloudRefreshAfterUpdate(
    private val refresh: () -> Unit
) : ((JsonValue) -> Unit) {
    override fun invoke(result: JsonValue) {
        refresh()
    }
}
