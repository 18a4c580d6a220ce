/*
 * Fetches a deletion challenge, confirms it with the user's trimmed confirmation text, then clears
 * guest recovery and logs out; the busy flag is reset on every exit.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.runtime.AppRuntime
import java.util.concurrent.CancellationException

/** 只有服务端确认注销、且当前登录账号仍是发起注销的游客时，才清理游客恢复凭据并退出本机账号；
 * 请求失败或协程取消都不会清理本地恢复凭据。 */
internal suspend fun guestDeleteAccount(
    rt: AppRuntime,
    owner: String,
    vm: AppViewModel,
    confirmation: MutableState<String>,
    deleting: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val challenge = rt.api.guestDeletionChallenge()
        // Compares only the user id, not the account version; an early return leaves the deleting
        // and error states untouched.
        if (rt.authStore.currentAuth()?.userId != owner) return
        val confirmed = confirmation.value.trim()
        rt.api.guestDeletionConfirm(challenge, confirmed)
        if (rt.authStore.currentAuth()?.userId != owner) return
        rt.authStore.clearGuestRecovery()
        vm.logout()
        deleting.value = false
    } catch (cause: CancellationException) {
        // Rethrown so that cancellation propagates instead of becoming an error message.
        throw cause
    } catch (cause: Exception) {
        error.value =
            cause.message ?: "注销结果未确认，请重新读取账号状态后再操作"
    } finally {
        busy.value = false
    }
}
