package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.obrivex.android.core.JsonValue
import kotlin.jvm.internal.Lambda
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

/**
 * Draws items[index] as a PortalCard tagged with a status. Every entry must be a JsonValue.
 */
class PortalItemContent(
    private val items: List<Any?>,
    private val enabled: Boolean,
    private val tabState: MutableState<String>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // When the caller has not already settled them, scope is flagged 4 if changed and 2 if the
        // same, and index is flagged 32 or 16.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The item is skipped only when both scope and index are marked unchanged and the composer
        // allows skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // This cast throws if an entry is null or is not a JsonValue.
            val item = items[index] as JsonValue
            composer.startReplaceGroup(1410541180)
            // On the enabled payouts tab the status comes from "status"; otherwise it comes from
            // "entryType".
            val status = portalStatus(
                text(item, if (tabState.value == "payouts" && enabled) "status" else "entryType"),
            )
            PortalCard(
                status,
                rememberComposableLambda(
                    448397055,
                    true,
                    PortalRowContent(item, enabled, tabState),
                ) as @androidx.compose.runtime.Composable ColumnScope.() -> Unit,
                composer,
                48,
                0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

/**
 * Composes the row at each index; the state holders and callbacks are shared by every row.
 */
private class PortalCloudRuleItemContent(
    private val items: List<JsonValue>,
    private val path: String,
    private val readOptions: List<Pair<String, String>>,
    private val writeOptions: List<Pair<String, String>>,
    private val browse: MutableState<String>,
    private val refresh: () -> Unit,
    private val action: MutableState<ServiceAction?>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        // Keyed on the stored rule, so a new stored value resets the draft; otherwise the draft
        // survives recomposition and saved-state restore.
        var nextRead by rememberSaveable(text(row, "readRule")) {
            mutableStateOf(text(row, "readRule"))
        }
        var nextWrite by rememberSaveable(text(row, "writeRule")) {
            mutableStateOf(text(row, "writeRule"))
        }
        // Built once here and shared by the save and item actions.
        val itemPath = "$path/${text(row, "name").portalEncoded()}"
        PortalCard(text(row, "name")) {
            PortalDisclosure("读写权限与管理") {
                PortalSelect("读取权限", nextRead, readOptions) { nextRead = it }
                PortalSelect("写入权限", nextWrite, writeOptions) { nextWrite = it }
                PortalActions {
                    // Saving is only possible once a rule differs from the stored one.
                    val dirty = nextRead != text(row, "readRule") || nextWrite != text(row, "writeRule")
                    TextButton(
                        onClick = browseAction(row, browse),
                        shape = AppCorners.control,
                    ) {
                        Text("目录")
                    }
                    // Gets the drafts read during this composition; a later selection recomposes
                    // and rebuilds the handler.
                    TextButton(
                        onClick = saveRulesAction(row, itemPath, nextRead, nextWrite, refresh, action),
                        enabled = dirty,
                        shape = AppCorners.control,
                    ) {
                        Text("保存")
                    }
                    TextButton(
                        onClick = itemAction(row, itemPath, refresh, browse, action),
                        shape = AppCorners.control,
                    ) {
                        Text("动作")
                    }
                }
            }
        }
    }
}
