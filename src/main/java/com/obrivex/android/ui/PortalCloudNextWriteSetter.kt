/*
 * Callback that copies each string it receives into the nextWrite state, replacing the previous
 * value.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

internal class PortalCloudNextWriteSetter(
    private val nextWrite: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        nextWrite.value = value
    }
}
