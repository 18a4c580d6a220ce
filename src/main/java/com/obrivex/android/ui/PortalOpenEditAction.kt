/*
 * Callable that opens the creator web publish page in edit mode, with the work id run through
 * portalEncoded.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

internal class PortalOpenEditAction(
    private val creatorWeb: (String) -> Unit,
    private val work: JsonValue,
) : () -> Unit {
    override fun invoke() = creatorWeb("/publish?edit=${portalEncoded(work.text("id"))}")
}
