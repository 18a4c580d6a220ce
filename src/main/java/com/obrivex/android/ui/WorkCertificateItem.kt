/*
 * Renders one credential card in a lazy list, deriving its active state and hint from a
 * three-state submission value and leaving the card body to WorkCertificateBody.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color

import com.obrivex.android.resources.Res
import com.obrivex.android.resources.cert_work_gold
import com.obrivex.android.resources.cert_work_silver

@Composable
internal fun LazyItemScope.WorkCertificateItem(
    work: SubmissionState,
    select: (CreatorStudioSection) -> Unit,
    approved: Boolean?,
    retry: MutableIntState
) {
    // Read once so that the active flag and the hint come from the same value.
    val value = work.value
    CredentialCard(
        title = "作品上传认证",
        active = value,
        activeColor = Color(0xFFECF4FA),
        gold = Res.drawable.cert_work_gold,
        silver = Res.drawable.cert_work_silver,
        statusIcon = Icons.Outlined.Collections,
        hint = when (value) {
            true -> "已有作品提交记录"
            false -> "提交首部作品后激活"
            // Null means the result is not known yet, and the failed flag separates a read error
            // from a check still in progress.
            null -> if (work.failed) "暂时无法读取作品记录" else "正在核对该账号的作品记录"
        }
    ) {
        WorkCertificateBody(work, select, approved, retry)
    }
}
