/*
 * Attempts to recover the original guest account. It fetches a challenge and the legal versions,
 * logs in as a guest, and hands the result to the view model's auth flow. The caller owns the
 * Compose states, and this class reports every outcome through them.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.runtime.AppRuntime
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import java.util.concurrent.CancellationException

internal class GuestRecoveryLoginTask(
    private val runtime: AppRuntime,
    private val model: AppViewModel,
    private val confirm: MutableState<Boolean>,
    private val uncertain: MutableState<Boolean>,
    private val failure: MutableState<String>,
    private val offerClear: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            val challenge = runtime.api.guestChallenge()
            // 恢复原账号时同样要带上合规版本号
            val legalVersions = runtime.api.guestLegalVersions()
            // Only the first element of the challenge pair is sent.
            val info = runtime.api.loginGuest(challenge.first, false, legalVersions)
            // Confirm is cleared only after login succeeds, so a failure leaves the dialog open to
            // show the error.
            confirm.value = false
            model.runAuth(block = GuestRecoveryAuthBlock(model, info))
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a failure.
            throw e
        } catch (e: Exception) {
            // 网络类错误无法判断凭证是否仍有效，只提示重试
            if (e is IOException || e is HttpRequestTimeoutException) {
                uncertain.value = true
                failure.value = "暂时无法确认账号状态，请稍后重试。原游客凭证可能仍然有效，请重试恢复，不要新建游客。"
            } else {
                // Any non-network error offers clearing the credential instead of a retry.
                offerClear.value = true
                failure.value = e.message ?: "本机游客凭证已失效，无法恢复原账号"
            }
        } finally {
            // Runs on every path, including cancellation, so the buttons are enabled again.
            busy.value = false
        }
    }
}
