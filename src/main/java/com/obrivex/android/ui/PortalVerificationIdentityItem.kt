/*
 * Renders the identity-verification entry of a lazy list as a credential card whose hint, details
 * panel and action depend on a three-state approval flag and on whether the identity resource
 * reported an error. When `approved` is true, a details panel opens and closes through the
 * caller's `showIdentity` state. When it is false and there is no error, a web button is shown.
 * When it is null, no approval-specific action appears.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obrivex.android.core.JsonValue
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.cert_identity_gold
import com.obrivex.android.resources.cert_identity_silver

/**
 * Holds no state of its own; `showIdentity` belongs to the caller, so toggling it here recomposes
 * every reader of that state.
 */
internal class PortalVerificationIdentityItem(
    private val approved: Boolean?,
    private val identity: PortalResource,
    private val row: JsonValue,
    private val showIdentity: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // The hint checks approval first, then the load error, then the row's `status` field, so
        // an approved user never sees the failure hint even if `error` is set; any status other
        // than PENDING falls through to the last hint.
        CredentialCard(
            title = "实名认证", active = approved, activeColor = Color(0xFFFBF3E5),
            gold = Res.drawable.cert_identity_gold, silver = Res.drawable.cert_identity_silver,
            statusIcon = Icons.Outlined.Badge,
            hint = if (approved == true) "身份核验已通过" else if (identity.error != null) "实名状态读取失败" else if (text(row, "status") == "PENDING") "实名资料审核中" else "实名通过后即可上传作品",
            details = {
                if (approved == true && showIdentity.value) {
                    // Reached only when approved and expanded; the masked values come from the
                    // same row that drives the hint.
                    val legalName = text(row, "maskedLegalName")
                    val idNumber = text(row, "maskedIdentityNumber")
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 14.dp)
                            .background(Color(0xFFF9F6EF), RoundedCornerShape(12.dp)).padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(9.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Blank masked values are skipped, while the publishing-permission row is
                        // always listed.
                        if (legalName.isNotBlank()) CredentialField("实名姓名", legalName)
                        if (idNumber.isNotBlank()) CredentialField("证件号码", idNumber)
                        CredentialField("作品发布权限", "已开通")
                    }
                }
            }
        ) {
            // The retry button depends only on `error`, so it can appear next to the approved
            // toggle.
            if (identity.error != null) {
                // Keyed on `identity`, so a new resource object gets a fresh lambda; `reload` is
                // nullable, so the tap does nothing without it.
                TextButton(onClick = remember(identity) { { identity.reload?.invoke() } }, content = { Text("重新读取") })
            }
            if (approved == true) {
                // Label and arrow flip together with the expanded flag.
                val detailText = if (showIdentity.value) "收起资料" else "认证资料"
                val detailIcon = if (showIdentity.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown
                CredentialAction(detailText, detailIcon, Color(0xFFF7EBD4), Color(0xFF654A20), onClick = remember(showIdentity) { { showIdentity.value = !showIdentity.value } })
            } else if (identity.error == null && approved == false) {
                // Needs an explicit false: a null approval with no error shows no action at all.
                PortalWebButton("查看网页版实名认证", "/verification")
            }
        }
    }
}
