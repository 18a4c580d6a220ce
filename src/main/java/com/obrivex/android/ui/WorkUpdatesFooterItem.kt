/*
 * Emits a list footer by invoking the supplied composable inside a lazy item.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// 列表末尾的 footer 项。
@Composable
internal fun LazyItemScope.WorkUpdatesFooterItem(footer: @Composable () -> Unit) {
    footer()
}
