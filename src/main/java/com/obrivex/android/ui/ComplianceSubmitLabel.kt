package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Label content of the compliance gate's submit button.
internal fun complianceSubmitLabel(
    state: State<ComplianceUiState>
): @Composable RowScope.() -> Unit = {
    Text(
        if (state.value.submitting) "正在核验…" else "确认并提交",
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
    )
}
