/*
 * Turns a row into a click callback with no arguments, which passes the row's id text to
 * selectWork.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

internal class WorkRowClick(
    private val selectWork: (String) -> Unit,
    private val row: JsonValue
) : () -> Unit {
    override fun invoke() {
        this.selectWork.invoke(row.text("id"))
    }
}
