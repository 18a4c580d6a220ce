/*
 * Gates app access on the user accepting the current startup policies and publishes progress
 * through a StateFlow. refresh loads the policies and grants access only when the stored receipt
 * matches the loaded one. accept loads the policies again and saves the receipt only if it is
 * unchanged since it was shown. Both methods hold one Mutex, so they never interleave.
 */
package com.obrivex.android.platform

import java.util.concurrent.CancellationException
import kotlin.sequences.generateSequence
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class StartupPolicyController(
  private val load: suspend () -> StartupPolicies = ::readStartupPolicies,
  private val readReceipt: () -> String?,
  private val saveReceipt: (receipt: String) -> Boolean,
  private val allowAccess: (allowed: Boolean) -> Unit,
) {
  private val lock = Mutex()
  private val mutable = MutableStateFlow(StartupPolicyState())
  val state: StateFlow<StartupPolicyState> = mutable.asStateFlow()

  suspend fun refresh() {
    lock.withLock {
      // Access is withdrawn before loading, so a failed or cancelled load leaves it denied.
      allowAccess(false)
      mutable.value = StartupPolicyState()
      try {
        val policies = load()
        // A null stored receipt never equals the non-null loaded receipt, so a first run stays
        // unaccepted.
        val accepted = readReceipt() == policies.receipt
        mutable.value = StartupPolicyState(policies = policies, busy = false, accepted = accepted)
        allowAccess(accepted)
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        // Log at most four levels of the cause chain by class name only.
        val chain = generateSequence<Throwable>(error) { it.cause }
          .take(4)
          .joinToString(" -> ") { it::class.simpleName ?: "" }
        println("StartupPolicy refresh failed: $chain")
        mutable.value = StartupPolicyState(busy = false, message = "隐私政策暂时无法加载，请检查网络后重试。")
      }
    }
  }

  suspend fun accept() {
    lock.withLock {
      val snapshot = mutable.value
      val policies = snapshot.policies
      // The call does nothing if no policies are loaded, a call is in progress, or the policies
      // are already accepted.
      if (policies == null || snapshot.busy || snapshot.accepted) return

      mutable.value = snapshot.copy(busy = true, message = null)
      try {
        val latest = load()
        // If the receipt changed after display, the newer policies are shown and the user must
        // choose again.
        if (latest.receipt != policies.receipt) {
          mutable.value = StartupPolicyState(
            policies = latest,
            busy = false,
            message = "政策已更新，请阅读当前版本后重新选择。",
          )
          return
        }
        // When saving returns false, check throws IllegalStateException, which the generic catch
        // turns into a retry message.
        check(saveReceipt(latest.receipt)) { "无法保存同意记录" }
        mutable.value = StartupPolicyState(policies = latest, busy = false, accepted = true)
        allowAccess(true)
      } catch (error: CancellationException) {
        // Restoring the snapshot keeps busy from staying true after cancellation.
        mutable.value = snapshot
        throw error
      } catch (error: Exception) {
        mutable.value = snapshot.copy(busy = false, message = "确认未完成，请检查网络和设备存储后重试。")
      }
    }
  }
}
