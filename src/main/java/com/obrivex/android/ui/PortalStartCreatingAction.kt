/*
 * Callable that stores this work's id as the selection and sets the creating flag, both in
 * caller-owned MutableState holders, so observers recompose.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.core.JsonValue

internal class PortalStartCreatingAction(
    private val work: JsonValue,
    private val selectedState: MutableState<String>,
    private val creatingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedState.value = work.text("id")
        creatingState.value = true
    }
}
