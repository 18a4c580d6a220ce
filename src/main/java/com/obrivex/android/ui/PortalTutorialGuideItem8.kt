/*
 * Builds a full-width outlined text field bound to a MutableState that the caller owns, so the
 * search text lives outside this item.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
private fun LazyItemScope.searchFieldItem(
    search: MutableState<String>
) {
    OutlinedTextField(
        value = search.value,
        onValueChange = { search.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("按关键词检索") }
    )
}
