/*
 * Callable that passes the work's id to the supplied manage callback.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

internal class PortalManageWorkAction(
    private val manageWork: (String) -> Unit,
    private val work: JsonValue,
) : () -> Unit {
    override fun invoke() = manageWork(work.text("id"))
}
