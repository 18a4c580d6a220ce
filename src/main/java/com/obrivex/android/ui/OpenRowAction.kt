/*
 * Binds one row to an open callback as a no-argument action.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.ReceivedLike

private class OpenRowAction(
    private val onOpen: (ReceivedLike) -> Unit,
    private val row: ReceivedLike,
) : () -> Unit {
    override fun invoke() = onOpen(row)
}
