/*
 * Renders the gift income card: the load state, then, only when data exists, the pending amount, a
 * held amount if positive, and a settlement note.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// 礼物收益入账：核对中与暂缓入账的金额，尚未计入钱包余额。
internal class PortalGiftsItem(
    private val gifts: PortalResource,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        PortalCard {
            Text("礼物收益入账", fontWeight = FontWeight.SemiBold)
            PortalResourceState(gifts)
            if (gifts.data != null) {
                PortalHint("仍在核对的礼物收益 ${portalMoney(count(gifts.data, "pendingCents"))}，尚未计入钱包余额。")
                // The elvis turns a missing heldCents into 0, so the line appears only for a
                // strictly positive count; 0 or null hides it.
                if ((count(gifts.data, "heldCents") ?: 0L) > 0L) {
                    PortalHint(
                        "其中 ${portalMoney(count(gifts.data, "heldCents"))} 涉及退款或争议，暂缓入账。",
                    )
                }
                // Only an exact 0 for settlementHoldDays picks the direct-credit text; null or any
                // other value, such as 7, picks the agreement text.
                PortalHint(
                    if (count(gifts.data, "settlementHoldDays") == 0L) {
                        "付款核对成功后直接计入收益；异常退款本金仍按合作协议处理，手续费由平台承担。"
                    } else {
                        "以订单对应的合作协议和实际结算进度为准。"
                    },
                )
            }
        }
    }
}
