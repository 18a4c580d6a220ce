/*
 * Wraps the range and work selectors in a card as one lazy list item, forwarding each constructor
 * value unchanged to PortalCardContent, whose choices write back into the caller's MutableState
 * holders.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PortalCardItem(
    private val supported: Boolean,
    private val customDelegate: MutableState<Boolean>,
    private val onApply: (String, String, String) -> Unit,
    private val today: String,
    private val presetDelegate: MutableState<String>,
    private val startDelegate: MutableState<String>,
    private val endDelegate: MutableState<String>,
    private val result: PortalResource,
    private val appDelegate: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        PortalCard {
            // with brings the content's extension into reach, and its ColumnScope receiver comes
            // from PortalCard's block.
            with(PortalCardContent(supported, customDelegate, onApply, today, presetDelegate, startDelegate, endDelegate, result, appDelegate)) {
                Content()
            }
        }
    }
}
