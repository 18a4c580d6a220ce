package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lazy list item that wraps the policy resource in a PortalCard with no status. The card body is
 * PortalPolicyCard, built from the same enabled flag and resource.
 */
internal class PortalPolicyItem(
    private val enabled: Boolean,
    private val policy: PortalResource,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // The whole item is skipped when the changed flags mark its input as unchanged and the
        // composer allows skipping.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -515924541,
                    changed,
                    -1,
                    "com.obrivex.android.ui.PortalEarnings.<anonymous>.<anonymous>.<anonymous> (CreatorPortalOperations.kt:447)",
                )
            }
            PortalCard(
                null,
                rememberComposableLambda(
                    -1601240503,
                    true,
                    PortalPolicyCard(enabled, policy),
                ) as @androidx.compose.runtime.Composable ColumnScope.() -> Unit,
                composer,
                48,
                1,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
