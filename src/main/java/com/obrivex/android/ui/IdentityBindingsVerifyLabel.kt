/*
 * Labels the verify button; reading busy.value here recomposes it into progress text while a
 * request runs.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.IdentityBindingsVerifyLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "正在验证…" else "验证")
}
