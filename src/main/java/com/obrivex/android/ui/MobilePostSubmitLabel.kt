/*
 * Draws the composer's submit-button text, reading busy and draft from caller-owned state so the
 * label recomposes when either changes.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class MobilePostSubmitLabel(
    private val busy: MutableState<Boolean>,
    private val draft: MutableState<MobilePostDraft>
) {
    // Label shows progress while submitting, otherwise "update" for a locked destination or "publish".
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Busy is tested first, so during a submission the progress text wins even when the
        // destination is locked.
        Text(
            if (busy.value) "提交中…" else if (draft.value.lockedDestination) "提交更新" else "发布帖子",
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
