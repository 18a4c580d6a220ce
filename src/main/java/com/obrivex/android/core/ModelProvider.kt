package com.obrivex.android.core

import kotlinx.coroutines.flow.Flow

/**
 * ModelProvider 接口 — 模型厂商实现此接口即可接入。
 */
interface ModelProvider {
    /** 标识字符串。 */
    val name: String
    /** 默认模型。 */
    val defaultModel: String
    /** 发起一次 streaming chat 请求，返回 Flow<ChatStreamEvent>。 */
    fun stream(request: ChatRequest): Flow<ChatStreamEvent>
}
