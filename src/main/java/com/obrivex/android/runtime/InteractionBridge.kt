/*
 * Suspends a tool's caller until the UI answers. request publishes the request on pending, then
 * awaits a deferred that resolve completes with the user's choice.
 */
package com.obrivex.android.runtime

import com.obrivex.android.core.InteractionRequest
import com.obrivex.android.core.InteractionRequesting
import com.obrivex.android.core.InteractionResolution
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 桥接 [com.obrivex.android.core.InteractionRequesting] 与 UI 弹窗。
 *
 * 工具调用时挂起并暴露 pending 状态，UI 监听后显示弹窗；
 * 用户点击允许/拒绝后调用 [resolve] 向工具返回结果。
 */
class InteractionBridge : InteractionRequesting {
    private val _pending = MutableStateFlow<InteractionRequest?>(null)
    val pending: StateFlow<InteractionRequest?> = _pending

    private var deferred: CompletableDeferred<InteractionResolution>? = null

    override suspend fun request(request: InteractionRequest): InteractionResolution {
        val d = CompletableDeferred<InteractionResolution>()
        deferred = d
        _pending.value = request
        try {
            return d.await()
        } finally {
            _pending.value = null
            deferred = null
        }
    }

    /** 由 UI 在用户做出选择后调用 */
    fun resolve(resolution: InteractionResolution) {
        // This does nothing when no request is waiting.
        deferred?.complete(resolution)
    }
}
