/*
 * Supplies index-based item renderers for lazy lists of JSON rows. PortalItemContent casts the row
 * at an index to JsonValue and picks a card status by tab. It then hands the card body to
 * PortalRowContent. PortalCloudRuleItemContent shows one named rule row and keeps the read and
 * write rules being edited in saveable local state. Its save button is enabled only after an edit.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import com.obrivex.android.core.JsonValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

/**
 * Reading tabState.value during composition subscribes each card to tab changes, so switching tabs
 * recomposes it.
 */
class PortalItemContent(
    private val items: List<Any?>,
    private val enabled: Boolean,
    private val tabState: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
            // Every element must be a JsonValue. Any other element, null included, makes this cast
            // throw.
            val item = items[index] as JsonValue
            // The status comes from "status" only on the payouts tab while enabled. Otherwise,
            // including payouts while disabled, it comes from "entryType".
            val status = portalStatus(
                text(item, if (tabState.value == "payouts" && enabled) "status" else "entryType"),
            )
            PortalCard(
                status,
            ) { PortalRowContent(item, enabled, tabState)(this) }
    }
}

private class PortalCloudRuleItemContent(
    private val items: List<JsonValue>,
    private val path: String,
    private val readOptions: List<Pair<String, String>>,
    private val writeOptions: List<Pair<String, String>>,
    private val browse: MutableState<String>,
    private val refresh: () -> Unit,
    private val action: MutableState<ServiceAction?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        // Keying on the stored rule drops a local edit and reseeds it whenever the server value
        // changes, such as after a refresh returns a new rule.
        var nextRead by rememberSaveable(text(row, "readRule")) {
            mutableStateOf(text(row, "readRule"))
        }
        var nextWrite by rememberSaveable(text(row, "writeRule")) {
            mutableStateOf(text(row, "writeRule"))
        }
        // saveRulesAction and itemAction both receive this per-rule path, the parent path plus the
        // encoded name. browseAction gets only the row.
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
