/*
 * Shows the WeChat payout settings in a list item; invoke is an extension operator, so it needs a
 * LazyItemScope receiver.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// 微信提现设置。
internal class PortalWechatPayoutItem(
    private val vm: AppViewModel,
    private val revision: Int,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        CreatorWechatPayout(vm, revision)
    }
}
