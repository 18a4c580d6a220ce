package com.obrivex.android.core

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * 把 event sink、topicId 和 turnId 绑定进协程上下文，供下游通过 Key 取出。
 */
class AgentEventContext(
    val sink: EventSink?,
    val topicId: String,
    val turnId: String,
) : AbstractCoroutineContextElement(Key) {
    /**
     * The companion Key lets downstream code fetch this element with
     * coroutineContext[AgentEventContext].
     */
    companion object Key : CoroutineContext.Key<AgentEventContext>
}
