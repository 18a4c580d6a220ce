/*
 * Lays out the SMS code row of the guest phone dialog: a code field and a request button, placed
 * in a column or a row. Labels and enablement come from GuestPhoneDialogState, and both user
 * actions go straight to GuestPhoneDialogActions callbacks, so nothing here holds state of its
 * own.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxWithConstraintsScope.GuestPhoneDialogBoxContent(
    state: GuestPhoneDialogState,
    actions: GuestPhoneDialogActions,
) {
    // Stack the code field above the button when the box is narrow or the font is scaled up.
    val narrow = maxWidth < 260.dp || LocalDensity.current.fontScale > 1.3f
    // The button is enabled only when nothing is in flight, the resend countdown is zero and the
    // phone matches phoneRegex; a 10-digit phone keeps it disabled.
    val smsEnabled =
        !state.busy && state.countdown == 0 && phoneRegex.matches(state.phone)
    // Busy is checked before the countdown, so the progress label wins even while a countdown
    // runs; countdown 45 shows as the 45-second resend text.
    val smsText =
        if (state.busy) {
            "处理中…"
        } else if (state.countdown > 0) {
            "${state.countdown} 秒后重发"
        } else {
            // After a code has been sent, the idle label switches from the first-request wording
            // to the resend wording.
            if (state.smsSent) "重新获取" else "获取验证码"
        }
    // Field and button are lambdas taking a Modifier, so each layout can pass full width in the
    // column or weight and fixed width in the row.
    val codeInput: @Composable (Modifier) -> Unit = { m ->
        PhoneUpgradeField(
            value = state.code,
            onValueChange = actions.onCodeChange,
            placeholder = "请输入短信验证码",
            label = "短信验证码",
            icon = Icons.Outlined.VerifiedUser,
            keyboardType = KeyboardType.Number,
            modifier = m,
            enabled = !state.busy,
        )
    }
    // The border colour follows smsEnabled, so the outline greys out with the disabled button; the
    // 48dp minimum height holds in both layouts.
    val smsButton: @Composable (Modifier) -> Unit = { m ->
        OutlinedButton(
            onClick = actions.onRequestSms,
            enabled = smsEnabled,
            modifier = m.heightIn(min = 48.dp),
            shape = AppCorners.control,
            border = BorderStroke(
                width = 1.dp,
                color = if (smsEnabled) AppPalette.accent
                else AppPalette.divider,
            ),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = Color(0xFF9C4C00),
            ),
            contentPadding = PaddingValues(10.dp, 10.dp),
        ) {
            Text(
                smsText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
    if (narrow) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            codeInput(Modifier.fillMaxWidth())
            smsButton(Modifier.fillMaxWidth())
        }
    } else {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The field takes the width left after the 112dp button and 8dp gap; a 300dp box gives
            // it 180dp.
            codeInput(Modifier.weight(1f))
            smsButton(Modifier.width(112.dp))
        }
    }
}

// Mainland mobile number: 11 digits starting with 13 to 19.
private val phoneRegex = Regex("^1[3-9]\\d{9}$")
