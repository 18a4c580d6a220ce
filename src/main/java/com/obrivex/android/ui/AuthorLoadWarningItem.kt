/*
 * Shows a lazy-list warning whose retry calls loadAuthorApps again for the same authorId.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable internal fun LazyItemScope.authorLoadWarningItem(
  vm: AppViewModel,
  authorId: String,
) {
  AuthorLoadWarning(
    message = "部分创作者资料暂时没有加载成功",
    onRetry = { vm.loadAuthorApps(authorId) },
  )
}
