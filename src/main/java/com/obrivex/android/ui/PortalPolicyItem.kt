/*
 * Lazy-list item that places PortalPolicyCard, built from enabled and policy, inside a PortalCard
 * given null as its first argument.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PortalPolicyItem(
    private val enabled: Boolean,
    private val policy: PortalResource,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
            PortalCard(
                null,
            ) { PortalPolicyCard(enabled, policy)(this) }
    }
}
