/*
 * Click handler that deletes nothing itself: it writes a destructive PortalMutation for the
 * deployment path into mutationDelegate, so whatever observes that state carries out the request.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

private class DeleteHostingAction(
    private val name: String,
    private val path: String,
    private val mutationDelegate: MutableState<PortalMutation?>,
) : () -> Unit {
    override fun invoke() {
        mutationDelegate.value = PortalMutation(
            "删除托管部署",
            "永久清理「${name}」这条部署的托管文件，当前地址将失效，无法撤销。作品、原始包、历史版本和互动数据保留，其他部署不受影响。临时停用请选择暂时关闭访问。",
            path,
            true,
            destructive = true,
        )
    }
}
