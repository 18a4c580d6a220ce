/*
 * Shows the confirm button of the first discard prompt. Pressing it sets two shared MutableState
 * flags, which closes that prompt and opens the final discard confirmation.
 */
package com.obrivex.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("LambdaClass")
internal class EditProfileScreenConfirm(
    private val confirmDiscard: MutableState<Boolean>,
    private val confirmDiscardFinal: MutableState<Boolean>,
) {
    /**
     * The invoke operator lets callers render an instance as if it were a composable function.
     */
    @Composable
    operator fun invoke() {
        ConfirmationButton(
            // Closes the first prompt and opens the final discard confirmation.
            onClick = { confirmDiscard.value = false; confirmDiscardFinal.value = true },
            content = { Text("放弃修改") },
        )
    }
}
