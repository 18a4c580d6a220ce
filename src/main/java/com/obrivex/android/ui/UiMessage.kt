package com.obrivex.android.ui

/** One row of the chat list: a bubble, a thinking/tool/todos/estimate/error card or a deliver card. */
data class UiMessage(
    val id: String,
    val role: UiRole,
    val text: String = "",
    val images: List<String> = emptyList(),
    val toolName: String? = null,
    val toolStatus: ToolStatus? = null,
    val toolArgs: String? = null,
    val toolResult: String? = null,
    val todos: List<TodoUi> = emptyList(),
    val deliverKind: String? = null,
    val deliverTitle: String? = null,
    val deliverPath: String? = null,
)
