package com.obrivex.android.core

/** 工具执行结果 */
data class DispatchedResult(
    val call: ToolCall,
    val output: String,
)
