/*
 * Holds at most one pending WeChat authorization and completes its coroutine from the callback
 * activity. begin registers a request and throws if one is already held. remove clears the request
 * only while it is still the same instance. response checks the returned state, drops the entry,
 * and resumes the caller with the code or an error.
 */
package com.obrivex.android.ui

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/** 微信授权回调通过 Activity Intent 进入 App，因此这里保存当前授权请求的一次性凭据。 */
object WechatPayoutAuthorization {
    data class Pending(val appId: String, val state: String, val continuation: CancellableContinuation<String>)

    private var pending: Pending? = null

    fun currentAppId(): String? = synchronized(this) { pending?.appId }

    fun begin(value: Pending) {
        synchronized(this) {
            check(pending == null) { "已有微信授权正在处理中" }
            pending = value
        }
    }

    fun remove(value: Pending) {
        synchronized(this) { if (pending === value) pending = null }
    }

    fun response(state: String?, code: String?, successful: Boolean) {
        synchronized(this) {
            val value = pending ?: return
            // A null or mismatched state leaves the pending request in place for a later matching
            // response.
            if (state != value.state) return
            pending = null
            if (!value.continuation.isActive) return
            if (successful && code != null && code.matches(Regex("[A-Za-z0-9_-]{8,512}"))) {
                value.continuation.resume(code)
            } else {
                value.continuation.resumeWithException(IllegalStateException("微信授权未完成，请核对绑定状态后重试"))
            }
        }
    }
}
