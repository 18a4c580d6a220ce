package com.obrivex.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Option label, shown in the primary color when it is the selected option.
internal class ComposerChoiceDropdownTextLambda(
    private val value: String,
    private val selected: String,
    private val title: String,
) {

    @Composable
    operator fun invoke() {
        Text(
            text = title,
            color = if (value == selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
        )
    }
}
