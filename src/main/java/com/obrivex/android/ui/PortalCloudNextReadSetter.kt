/*
 * Callback that copies each string it receives into the nextRead state, replacing the previous
 * value.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

internal class PortalCloudNextReadSetter(
    private val nextRead: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        nextRead.value = value
    }
}
