/*
 * Runs a security action through the request guard and passes onDone either the value or an error
 * message.
 */
package com.obrivex.android.ui

// 安全操作
// 忙碌状态只由仍属当前账号的 request 复位
internal suspend fun <T> runSecurityAction(
    model: AppViewModel,
    request: AccountRequestGuard.Request,
    action: suspend () -> T,
    onDone: (T?, String?) -> Unit,
    fallback: String,
) {
    try {
        request.read(action)?.apply {
            onSuccess { onDone(it, null) }
            onFailure { onDone(null, it.message ?: fallback) }
        }
    } finally {
        // Runs even on exception or cancellation, but a stale request leaves the busy flag
        // untouched.
        if (request.isCurrent()) model._accountSecurityActionBusy.value = false
    }
}
