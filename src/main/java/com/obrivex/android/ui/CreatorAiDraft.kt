package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

data class CreatorAiDraft(
    val kind: String = "existing",
    val idea: String = "",
    val selected: List<String> = emptyList(),
    val tierId: String = "standard",
    val highFrequency: Boolean = false,
    val copiedTask: String = ""
) {
    /**
     * A blank task never counts as copied, so the empty default never matches.
     */
    fun hasCopied(task: String): Boolean = task.isNotBlank() && copiedTask == task

    fun json(): JsonValue = JsonValue.obj(
        mapOf(
            "kind" to JsonValue.str(kind),
            "idea" to JsonValue.str(idea),
            "selected" to JsonValue.arr(selected.map { JsonValue.str(it) }),
            "tierId" to JsonValue.str(tierId),
            "highFrequency" to JsonValue.bool(highFrequency),
            "copiedTask" to JsonValue.str(copiedTask)
        )
    )

    companion object {
        // Restores defensively: an unknown kind or tier falls back to its default, idea is cut to
        // 2,000 characters, and selected keeps only known ids, each once, in stored order.
        // copiedTask is kept as stored.
        fun restore(value: JsonValue?): CreatorAiDraft {
            val persistedKind = value.text("kind")
            return CreatorAiDraft(
                kind = persistedKind.takeIf { it in setOf("existing", "new") } ?: "existing",
                idea = value.text("idea").take(2_000),
                selected = value?.get("selected")?.arrayValue.orEmpty()
                    .mapNotNull { it.stringValue }
                    .filter { it in setOf("save", "ranking", "fair", "room", "live") }
                    .distinct(),
                tierId = value.text("tierId").takeIf {
                    it in setOf("standard", "competitive", "authoritative", "world")
                } ?: "standard",
                highFrequency = value?.get("highFrequency")?.boolValue == true,
                copiedTask = value.text("copiedTask")
            )
        }
    }
}
