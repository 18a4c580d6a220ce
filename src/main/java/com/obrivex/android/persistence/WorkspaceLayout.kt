/*
 * Maps a workspace root to fixed top-level files and directories, and to per-topic paths under
 * topics/<sanitized id>. Every per-topic path passes through safeTopicId, so callers can hand in
 * raw ids. ensure creates only the top-level directories, not topic directories.
 */
package com.obrivex.android.persistence

import okio.Path

/**
 * 存储布局：
 * - 顶层固定文件名：MEMORY.global.md / USER.local.md / model_config.json / topics.json
 * - templates/、skills/ —— 技能库
 * - topics/<topicId>/history.jsonl、MEMORY.local.md、outputs/
 * - permissions/
 */
class WorkspaceLayout(val root: Path) {
    val templatesDir = root.resolve("templates")
    val skillsDir = root.resolve("skills")
    val topicsDir = root.resolve("topics")
    val permissionsDir = root.resolve("permissions")

    val globalMemoryFile = root.resolve("MEMORY.global.md")
    val userProfileFile = root.resolve("USER.local.md")
    val modelConfigFile = root.resolve("model_config.json")
    val topicsIndexFile = root.resolve("topics.json")

    /** 出现在文件名中的话题 id 做清洗，防穿越/非法字符。 */
    fun safeTopicId(topicId: String): String =
        (topicId.ifBlank { "default" }.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }
            .joinToString("").trim('_')).ifEmpty { "default" }

    /**
     * In safeTopicId, each character other than a letter, digit, '-' or '_' becomes '_', and outer
     * underscores are trimmed. For example, "../a b" becomes "___a_b" and then "a_b", while a
     * blank id or "//" becomes "default".
     */
    fun topicDir(topicId: String) = topicsDir.resolve(safeTopicId(topicId))
    fun historyFile(topicId: String) = topicDir(topicId).resolve("history.jsonl")
    fun topicMemoryFile(topicId: String) = topicDir(topicId).resolve("MEMORY.local.md")
    /** 话题产物目录。 */
    fun outputsDir(topicId: String) = topicDir(topicId).resolve("outputs")
    /** 话题深度模式开关。 */
    fun deepModeFile(topicId: String) = topicDir(topicId).resolve("deep_mode.txt")
    /** 产物清单（JSONL）。 */
    fun artifactsFile(topicId: String) = topicDir(topicId).resolve("artifacts.jsonl")
    /** 钉选的产物 id。 */
    fun pinnedArtifactFile(topicId: String) = topicDir(topicId).resolve("pinned_artifact.txt")

    fun ensure() {
        listOf(root, templatesDir, skillsDir, topicsDir, permissionsDir).forEach {
            // Each failure is swallowed separately, so one failing directory does not stop the
            // others and ensure does not throw from here.
            runCatching { FS.createDirectories(it) }
        }
    }
}
