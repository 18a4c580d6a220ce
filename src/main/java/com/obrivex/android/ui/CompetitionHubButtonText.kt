package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight

import kotlin.jvm.functions.Function3

internal class CompetitionHubButtonText(
    private val shown: CompetitionPageContent,
    private val nowDelegate: MutableLongState,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$Button`: RowScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        if ((`$changed` and 17) != 16 || !`$composer`.skipping) {
            if (isTraceInProgress()) traceEventStart(326712015, `$changed`, -1, "com.obrivex.android.ui.CompetitionHub.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CompetitionScreens.kt:519)")
            // Reading longValue here ties the label to the clock, so it recomposes whenever now
            // changes.
            val nowValue = nowDelegate.longValue
            // While entries are being collected the button invites the viewer to create one
            val text = when {
                shown.activity?.phase(nowValue) == "征集中" -> "去创作"
                else -> shown.activity?.phase(nowValue) ?: ""
            }
            val fontWeight = FontWeight.Bold
            Text(
                text = text,
                fontWeight = fontWeight,
                `$composer` = `$composer`,
                `$changed` = 196608,
                `$changed1` = 0,
                `$default` = 131038,
            )
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
