/*
 * Shows an error placeholder inside a lazy list item. It stacks an error icon, a bold headline,
 * the caller's error text and an outlined retry button, all centred in a column. The retry button
 * calls onRetry. The LazyItemScope receiver means it can only be called from lazy list item
 * content.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.AuthorProfileErrorItem(error: String, onRetry: () -> Unit) {
    // The height is fixed at 210.dp, so this row keeps the same size in the list whatever message
    // it shows.
    Column(
        modifier = Modifier.fillMaxWidth().height(210.dp).padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The null content description leaves the icon unlabeled for accessibility services, so
        // the text below carries the meaning.
        Icon(Icons.Default.ErrorOutline, null, modifier = Modifier.size(40.dp), tint = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(12.dp))
        Text("作品暂时没有加载成功", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // Long error messages stop at two lines ending in an ellipsis instead of pushing past the
        // fixed height.
        Text(error, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 2)
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onRetry, shape = AppCorners.control) { RetryButtonLabel() }
    }
}

/**
 * Holds the fixed caption drawn in the retry button's content slot.
 */
@Composable
private fun RetryButtonLabel() {
    Text("重试")
}
