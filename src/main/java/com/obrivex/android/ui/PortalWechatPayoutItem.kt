package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// 微信提现设置。
private class PortalWechatPayoutItem(
    private val vm: AppViewModel,
    private val revision: Int,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Passes revision through, so a changed value recomposes the payout settings.
        CreatorWechatPayout(vm, revision)
    }
}
