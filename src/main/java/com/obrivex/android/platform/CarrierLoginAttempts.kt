/*
 * Persists at most one pending carrier login receipt as JSON in the store's sensitive strings,
 * tagged with the origin. save refuses while any receipt is readable, pending parses it back, and
 * clear deletes it only for a matching requestId. Every write is read back and checked before it
 * counts. A quarantine marker stands in when a receipt cannot be disabled, and pending then turns
 * every receipt non-resumable. tryBeginOperation lets one caller at a time work on this instance
 * without suspending.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import kotlinx.coroutines.sync.Mutex

/** Secure store for the pending carrier login receipt, bound to the origin; one process may recover it. */
class CarrierLoginAttempts(private val store: KeyValueStore, private val origin: String) {
    companion object {
        private const val KEY = "auth_carrier_pending_v1"
        private const val QUARANTINE = "auth_carrier_quarantine_v1"

        /**
         * Rewrites the stored receipt with canResumeLogin false and returns quietly when there is
         * none. If reading, parsing or verifying fails, it writes the quarantine marker instead,
         * and it throws only when that fails too.
         */
        fun preventResumeAfterNewLogin(store: KeyValueStore) {
            try {
                val current = store.getSensitiveStringStrict(KEY) ?: return
                val fields = JsonValue.parse(current).objectValue ?: error("Invalid receipt")
                // Adding the pair to the map replaces any existing canResumeLogin entry and keeps
                // the other fields.
                val disabled = JsonValue.obj(fields + ("canResumeLogin" to JsonValue.bool(false))).serialized()
                store.putSensitiveString(KEY, disabled)
                check(store.getSensitiveStringStrict(KEY) == disabled)
            } catch (_: Exception) {
                try {
                    store.putSensitiveString(QUARANTINE, "blocked")
                    check(store.getSensitiveStringStrict(QUARANTINE) == "blocked")
                } catch (_: Exception) {
                    error("安全凭证暂不可用，请稍后重试")
                }
            }
        }
    }

    private val operation = Mutex()

    /**
     * Returns a release function when the lock is free, or null when it is held. The closed flag
     * makes release safe to call twice; a second unlock of a Mutex would throw.
     */
    fun tryBeginOperation(): (() -> Unit)? =
        if (operation.tryLock()) {
            var closed = false
            {
                if (!closed) {
                    closed = true
                    operation.unlock()
                }
            }
        } else {
            null
        }

    /**
     * Throws rather than returning null when the quarantine marker has an unexpected value or
     * stands alone. Parse errors, an origin mismatch or failed field checks surface as one
     * IllegalStateException.
     */
    fun pending(): CarrierLoginAttempt? {
        val quarantined = store.getSensitiveStringStrict(QUARANTINE)
        if (quarantined != null && quarantined != "blocked") error("登录记录暂不可用，请稍后重试")
        val raw = store.getSensitiveStringStrict(KEY)
        if (raw == null) {
            if (quarantined != null) error("登录记录暂不可用，请选择短信或密码登录")
            return null
        }
        return try {
            val data = JsonValue.parse(raw)
            // Example: a receipt saved by an instance built with another origin fails this check,
            // so it throws instead of being resumed.
            check(data.get("origin")?.stringValue == origin.trimEnd(*charArrayOf()))
            CarrierLoginAttempt(
                data.get("requestId")?.stringValue.orEmpty(),
                data.get("requestProof")?.stringValue.orEmpty(),
                data.get("platform")?.stringValue.orEmpty(),
                (data.get("canResumeLogin")?.boolValue ?: error("Missing receipt state"))
                    .let { it && quarantined == null },
            )
        } catch (_: Exception) {
            throw IllegalStateException("无法读取上次登录记录，请选择其他登录方式")
        }
    }

    /**
     * Because pending() throws on a quarantined or corrupt store, save fails there as well.
     */
    fun save(attempt: CarrierLoginAttempt) {
        if (pending() != null) {
            throw IllegalStateException("请先查询上次本机号码登录结果")
        }
        val value = JsonValue.obj(
            mapOf(
                "origin" to JsonValue.str(origin.trimEnd(*charArrayOf())),
                "requestId" to JsonValue.str(attempt.requestId),
                "requestProof" to JsonValue.str(attempt.requestProof),
                "platform" to JsonValue.str(attempt.platform),
                "canResumeLogin" to JsonValue.bool(attempt.canResumeLogin),
            ),
        ).serialized()
        store.putSensitiveString(KEY, value)
        if (store.getSensitiveStringStrict(KEY) != value) {
            throw IllegalStateException("无法保存登录记录，请选择其他登录方式")
        }
    }

    /**
     * Does nothing when another requestId is pending or none is. pending() may throw first.
     */
    fun clear(attempt: CarrierLoginAttempt) {
        val current = pending()
        if (current?.requestId == attempt.requestId) {
            store.removeSensitiveString(KEY)
            if (store.getSensitiveStringStrict(KEY) != null) {
                throw IllegalStateException("无法清理上次登录记录，请稍后查询结果")
            }
            // The quarantine marker is dropped only after the receipt is confirmed gone.
            store.removeSensitiveString(QUARANTINE)
            if (store.getSensitiveStringStrict(QUARANTINE) != null) {
                throw IllegalStateException("无法清理上次登录记录，请稍后查询结果")
            }
        }
    }
}
