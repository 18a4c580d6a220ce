/*
 * Wraps a close request as a reusable () -> Unit that hands its captured flag, callback and two
 * shared states to requestClose.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

internal class EditProfileRequestClose(
    private val hasUnsavedTextChanges: Boolean,
    private val onClose: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val confirmDiscard: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        requestClose(hasUnsavedTextChanges, onClose, saving, confirmDiscard)
    }
}
