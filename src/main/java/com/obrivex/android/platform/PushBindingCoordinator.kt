/*
 * Keeps push bound to the latest desired account. update only records the target; reconcile does
 * the suspending work, unbinding the old session first and checking desired after each await, so a
 * superseded attempt returns early. The finally turns notifications off unless the attempt
 * finished for the still-current session.
 */
package com.obrivex.android.platform

const val VIVO_PUSH_BOUND_ACCOUNT = "vivo_push_bound_account"

/**
 * The credential is ignored, and two nulls count as the same session.
 */
fun samePushSession(first: PushAccount?, second: PushAccount?): Boolean =
    first?.userId == second?.userId &&
        first?.revision == second?.revision

// 协调推送注册、绑定和通知开关；每次挂起后重新读取 desired，过期的尝试不会改变当前状态。
class PushBindingCoordinator(
    private val register: suspend () -> String,
    private val setEnabled: suspend (Boolean) -> Unit,
    private val bind: suspend (PushAccount, String) -> Unit,
    private val unbind: suspend (PushAccount) -> Unit
) {
    // desired 可能在其他线程更新，以单一引用发布。
    @Volatile
    var desired: PushAccount? = null
        private set
    private var owner: PushAccount? = null
    private var registrationRevision = 0L
    private var bound = false

    fun invalidateRegistration() {
        // A reconcile already in progress that captured the old revision then leaves bound false,
        // so the next call registers again.
        registrationRevision += 1L
        bound = false
    }

    fun update(account: PushAccount?) { desired = account }
    suspend fun reconcile() {
        if (owner == desired && bound) return
        if (!samePushSession(owner, desired)) {
            // 账号或版本变化时先关闭通知并解绑旧账号。
            setEnabled(false)
            owner?.let { unbind(it) }
            owner = null
            bound = false
        }
        val target = desired ?: return setEnabled(false)
        val revision = registrationRevision
        val before = bound && samePushSession(owner, target)
        // When already bound, a failing register keeps notifications on.
        var enabled = before
        try {
            val regId = register()
            if (desired != target) return
            owner = target
            bound = false
            bind(target, regId)
            if (desired != target) return    // 过期尝试不能把 target 变成当前账号。
            if (!before) setEnabled(true)
            enabled = true
            bound = revision == registrationRevision
        } finally {
            if (!enabled || !samePushSession(desired, target)) setEnabled(false)
        }
    }
}
