package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.obrivex.android.core.JsonValue

/**
 * Card body for one earnings row. What it shows depends on whether the payouts tab is selected
 * while enabled.
 */
internal class PortalRowContent(
    private val row: JsonValue,
    private val enabled: Boolean,
    private val tabState: MutableState<String>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(portalCard: ColumnScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    448397055,
                    changed,
                    -1,
                    "com.obrivex.android.ui.PortalEarnings.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CreatorPortalOperations.kt:463)",
                )
            }
            Text(
                text = portalMoney(count(row, "amountCents")),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            // Payout fields appear only for tab "payouts" with enabled true. If enabled is false,
            // the payouts tab still falls back to the description and the update time.
            if (tabState.value == "payouts" && enabled) {
                composer.startReplaceGroup(-1347036923)
                PortalHint("单号 ${text(row, "payoutNo").ifBlank { "未提供" }}", composer, 0)
                PortalHint(
                    text(row, "failureReason").ifBlank { text(row, "reviewNote") }.ifBlank {
                        text(row, "completedAt").takeIf(String::isNotBlank)?.let { "完成于 $it" } ?: "处理中"
                    },
                    composer,
                    0,
                )
                PortalHint(
                    text(row, "requestedAt").replace('T', ' ').take(16),
                    composer,
                    0,
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-1346670534)
                Text(
                    text = text(row, "description").ifBlank { "无说明" },
                    fontSize = 13.sp,
                )
                PortalHint(updated(row), composer, 0)
                composer.endReplaceGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
