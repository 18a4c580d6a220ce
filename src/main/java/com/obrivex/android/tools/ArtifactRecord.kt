package com.obrivex.android.tools

/** One registered output of a topic; [relativePath] is relative to the workspace root. */
data class ArtifactRecord(
    val id: String,
    val topicId: String,
    val slug: String,
    val name: String,
    val relativePath: String,
    val summary: String = "",
    val kind: String = guessKind(name),
    val sizeBytes: Long = 0L,
)
