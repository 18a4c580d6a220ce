/*
 * Click handler that records this id in logsDelegate, replacing any id already there.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

internal class ShowLogsAction(
    private val id: String,
    private val logsDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        logsDelegate.value = id
    }
}
