/*
 * Full-width button item, at least 50dp tall. Its only effect is setting the shared creating flag
 * to true, and whatever observes that state decides what appears next.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PortalCloudCreateButtonItem(
    private val creating: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Button(
            onClick = ({ creating.value = true }),
            modifier = Modifier.fillMaxWidth().heightIn(
                min = 50.dp
            ),
            shape = AppCorners.control
        ) {
            Text("新建集合")
        }
    }
}
