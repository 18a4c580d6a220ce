/*
 * Fills a card body for one money record: the amount in large bold type, then details that depend
 * on the tab. On the payouts tab while enabled, it shows the payout number, a status line and the
 * request time. Otherwise it shows the description and updated(row).
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.obrivex.android.core.JsonValue

internal class PortalRowContent(
    private val row: JsonValue,
    private val enabled: Boolean,
    private val tabState: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(portalCard: ColumnScope) {
            Text(
                text = portalMoney(count(row, "amountCents")),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            if (tabState.value == "payouts" && enabled) {
                PortalHint("单号 ${text(row, "payoutNo").ifBlank { "未提供" }}")
                PortalHint(
                    text(row, "failureReason").ifBlank { text(row, "reviewNote") }.ifBlank {
                        text(row, "completedAt").takeIf(String::isNotBlank)?.let { "完成于 $it" } ?: "处理中"
                    },
                )
                PortalHint(
                    text(row, "requestedAt").replace('T', ' ').take(16),
                )
            } else {
                Text(
                    text = text(row, "description").ifBlank { "无说明" },
                    fontSize = 13.sp,
                )
                PortalHint(updated(row))
            }
    }
}
