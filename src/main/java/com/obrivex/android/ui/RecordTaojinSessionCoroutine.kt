/*
 * Records a Taojin session in up to three attempts. It stops at the first success, or as soon as
 * the account version no longer equals owner.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private class RecordTaojinSessionCoroutine(
  private val rt: AppRuntime,
  private val owner: Long,
  private val sessionId: String
) {
  suspend operator fun invoke() {
    repeat(3) { attempt ->
      if (rt.authStore.accountVersion != owner) return
      try {
        rt.api.recordTaojinSession(sessionId)
        return
      } catch (error: CancellationException) {
        // Cancellation is rethrown so that the retry loop does not swallow it.
        throw error
      } catch (error: Exception) {
        // After the third failure the toast shows only if the account is unchanged.
        if (attempt == 2 && rt.authStore.accountVersion == owner) {
          showToast("淘金游玩记录暂未同步，请稍后重试")
        } else {
          // Waits 1 s after the first failure and 2 s after the second.
          delay(1_000L * (attempt + 1))
        }
      }
    }
  }
}
