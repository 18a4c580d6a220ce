/*
 * Shows one day string as a semibold header item in a lazy list, with more space above than below
 * so it sets off the rows that follow.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DayHeaderItem(
    private val day: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The day string is shown exactly as given; no formatting happens here.
        Text(
            text = day,
            modifier = Modifier.padding(start = 18.dp, top = 20.dp, bottom = 6.dp),
            color = LikeMuted,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
