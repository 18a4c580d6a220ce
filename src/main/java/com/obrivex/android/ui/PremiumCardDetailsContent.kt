/*
 * Renders the body of a membership card, choosing between two layouts by loggedIn alone.
 * Signed-out users see a prompt and a login button that calls onRequestLogin. Signed-in users see
 * labelled rows read from the balance and usage State objects. Reading .value inside the
 * composable makes it recompose when either state changes.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.AccountBalance
import com.obrivex.android.platform.UsageSummary

@Composable
internal fun ColumnScope.PremiumCardDetailsContent(
    loggedIn: Boolean,
    onRequestLogin: () -> Unit,
    balance: State<AccountBalance>,
    usage: State<UsageSummary>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The signed-out branch shows no balance or usage rows, even if balance already holds
        // data.
        if (!loggedIn) {
            Text("登录后查看余额与会员状态", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
            Spacer(modifier = Modifier.height(12.dp))
            GradientButton(
                text = "去登录",
                onClick = onRequestLogin,
                modifier = Modifier.boundedActionWidth().align(Alignment.CenterHorizontally)
            )
        } else {
            InfoLine("会员状态", if (balance.value.memberValid) "有效" else "未开通")
            // Start, expiry and remaining-time rows appear only for a valid membership; otherwise
            // only the status row is shown.
            if (balance.value.memberValid) {
                if (balance.value.memberStartAt.isNotBlank()) {
                    InfoLine("开通时间", formatMemberDateTime(balance.value.memberStartAt))
                }
                // A blank memberExpireAt skips formatMemberDateTime and shows fixed fallback text;
                // for example, "" yields "暂无到期时间".
                InfoLine("到期时间", balance.value.memberExpireAt.takeIf { it.isNotBlank() }?.let(::formatMemberDateTime) ?: "暂无到期时间")
                // This uses the same blank check as the expiry row, but a blank value falls back
                // to a note pointing at the account's actual status.
                InfoLine("剩余有效期", balance.value.memberExpireAt.takeIf { it.isNotBlank() }?.let(::memberRemainingLabel) ?: "以账户实际状态为准")
            }
            // Both amounts pass through yuanFromCents before the ¥ prefix is added.
            InfoLine("可用余额", "¥${yuanFromCents(balance.value.availableTotal)}")
            InfoLine("累计充值", "¥${yuanFromCents(balance.value.totalTopup)}")
            InfoLine("Token 用量", usage.value.totalTokens.toString())
        }
    }
}
