/*
 * Bundles the view model, the outer back callback and three state holders so navigateBack can be
 * passed around as a plain no-argument function.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class NavigateBackFunction(
    private val vm: AppViewModel,
    private val onBack: () -> Unit,
    private val workPickerVisible: MutableState<Boolean>,
    private val enteredFromDirectory: MutableState<Boolean>,
    private val workId: State<String?>,
) : () -> Unit {
    /**
     * The holders themselves are handed on, so navigateBack sees the state as it is when invoked.
     * A State<String> also fits workId, because State is covariant.
     */
    override fun invoke() {
        navigateBack(
            vm,
            onBack,
            workPickerVisible,
            enteredFromDirectory,
            workId,
        )
    }
}
