package com.obrivex.android.core

/**
 * A question put to the user (ask_user, propose_plan, permission): [prompt] is the text the
 * dialog shows, [meta] carries structured extras such as the ask_user "questions" array.
 */
data class InteractionRequest(
    val id: String,
    val kind: InteractionKind,
    val title: String,
    val prompt: String = "",
    val options: List<InteractionOption> = emptyList(),
    val meta: Map<String, JsonValue> = emptyMap(),
)
