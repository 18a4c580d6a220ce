package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.core.JsonValue

/** 列表单项：作品页显示可选中的作品卡片，审核页显示审核详情卡片。 */
class PortalWorksItem(
    private val items: List<JsonValue>,
    private val tab: MutableState<String>,
    private val selectWork: (JsonValue) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * The tab value decides the card for the row at index: a selectable work card or a review
     * card.
     */
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        var `$changed` = `$changed`
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        // When the caller left bits 1–2 unset, the scope is compared here and 4 (changed) or 2
        // (same) is recorded.
        if ((`$changed` and 6) == 0) {
            `$changed` = `$changed` or (if (`$composer`.changed(`$this$items`)) 4 else 2)
        }
        // The same is done for index in bits 4–5, recording 32 (changed) or 16 (same).
        if ((`$changed` and 0x30) == 0) {
            `$changed` = `$changed` or (if (`$composer`.changed(index)) 32 else 16)
        }
        // 0x93 equal to 146 means both parameters are unchanged and no forced recomposition is
        // pending, so the row can be skipped.
        if ((`$changed` and 0x93) == 146 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                `$changed`,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
            )
        }
        // The index must be within items, or this throws.
        val value = items[index]
        `$composer`.startReplaceGroup(775257391)
        if (tab.value == "works") {
            `$composer`.startReplaceGroup(775260955)
            val modifier = Modifier.fillMaxWidth()
            val card = AppCorners.card
            val stroke = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            val surface = MaterialTheme.colorScheme.surface
            Surface(
                modifier,
                card,
                surface,
                Color(0),
                0.dp,
                0.dp,
                stroke,
                rememberComposableLambda(1146327888, true, PortalWorkSelectContent(selectWork, value), `$composer`, 54),
                `$composer`,
                12582966,
                56,
            )
            `$composer`.endReplaceGroup()
        } else {
            `$composer`.startReplaceGroup(1271986093)
            // The card title comes from the "appName" field.
            PortalCard(
                text(value, "appName"),
                rememberComposableLambda(-1199886088, true, PortalReviewCardContent(value), `$composer`, 54),
                `$composer`,
                48,
                0,
            )
            `$composer`.endReplaceGroup()
        }
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

/** 审核记录卡片内容：版本与状态、审核说明、更新时间，以及可展开的检测项。 */
internal class PortalReviewCardContent(
    private val row: JsonValue,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Field reads go through text, flag and rows, so their handling of absent fields applies here.
     */
    override fun invoke(
        `$this$PortalCard`: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        if ((`$changed` and 0x11) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1199886088,
                `$changed`,
                -1,
                "com.obrivex.android.ui.PortalWorks.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CreatorPortalOperations.kt:118)",
            )
        }
        // The first line joins releaseVersion with the mapped state, e.g. version then status.
        PortalHint(
            "\u7248\u672c " + text(
                row,
                "releaseVersion",
            ) + " \u00b7 " + portalStatus(
                text(
                    row,
                    "state",
                ),
            ),
            `$composer`,
            0,
        )
        val message = text(row, "resultMessage")
        // A blank resultMessage falls back to one of two texts, chosen by the pending flag.
        val str = if (message.isBlank()) {
            if (flag(row, "pending")) {
                "\u5ba1\u6838\u5904\u7406\u4e2d"
            } else {
                "\u672a\u63d0\u4f9b\u5ba1\u6838\u8bf4\u660e"
            }
        } else {
            message
        }
        Text(text = str, fontSize = 13.sp)
        PortalHint(updated(row), `$composer`, 0)
        // The disclosure appears only when machineFindings yields at least one row.
        if (rows(row.get("machineFindings")).isNotEmpty()) {
            PortalDisclosure(
                "\u67e5\u770b\u68c0\u6d4b\u9879",
                rememberComposableLambda(-1598171094, true, PortalFindingsContent(row), `$composer`, 54),
                `$composer`,
                54,
            )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
