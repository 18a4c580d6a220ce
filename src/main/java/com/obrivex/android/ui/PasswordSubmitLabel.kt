/*
 * Draws the label of a password-change submit button. While busy it shows a spinner and progress
 * text. Otherwise the text depends on whether an SMS challenge is already held.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.PasswordSmsChallenge

@Composable
private fun RowScope.PasswordSubmitLabel(
    busy: Boolean,
    sms: MutableState<PasswordSmsChallenge?>,
) {
    // The spinner and its spacer appear only while busy, and the spinner is tinted with the
    // theme's onPrimary color.
    if (busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(6.dp))
    }
    // The busy check takes priority over everything else. After that, a null challenge gives the
    // label for sending an SMS code, and a held challenge gives the label for confirming the
    // change.
    Text(
        if (busy) {
            "正在提交"
        } else if (sms.value == null) {
            "发送短信验证码"
        } else {
            "确认修改"
        },
    )
}
