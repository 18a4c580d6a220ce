/*
 * Draws the header of a membership card as a full-width gradient panel with a badge image, a bold
 * title and a centred subtitle. Only balance.value.memberValid is read. It switches both texts
 * between active-member wording and an invitation to join, so the header recomposes when that flag
 * changes.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.AccountBalance

@Composable
internal fun ColumnScope.PremiumCardTopContent(
    balance: State<AccountBalance>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF7C5CFF), Color(0xFF49C6E5))
                )
            )
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The badge always receives true here, whatever the membership state.
        VipBadgeImage(Modifier.height(34.dp), true)
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = if (balance.value.memberValid) "会员已生效" else "开通 VIP 会员",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = if (balance.value.memberValid) "尊享创作者服务、社区权益与会员专属能力" else "解锁创作者服务、社区权益与会员专属能力",
            color = Color.White.copy(alpha = 0.92f),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
    }
}
