/*
 * Writes a web app's entry HTML into the topic's outputs directory under a slug subfolder, records
 * it in the artifact store and emits a deliver event. execute first resolves title, slug and file
 * name and checks that the destination stays inside outputs. It then takes the body from inline
 * content or copies a workspace file named by source_path, and content wins when both are given.
 * Every error return comes before the record and the event, so neither happens after an early
 * error.
 */
package com.obrivex.android.tools

import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.ObjectSchema
import com.obrivex.android.core.Schema
import com.obrivex.android.core.StringSchema
import com.obrivex.android.core.Tool
import com.obrivex.android.core.ToolContext
import com.obrivex.android.persistence.AtomicFile
import com.obrivex.android.persistence.WorkspaceLayout
import com.obrivex.android.platform.nowEpochMillis

import okio.Path

/**
 * 交付可运行的网页应用 / 小游戏（输出 web 项目目录 + index.html）。
 * 小文件可直接传 content；大文件先用 write_file 写到 source_path，再由本工具收编为产物。
 */
class DeliverAppTool(private val layout: WorkspaceLayout, private val store: ArtifactStore) : Tool {
    override val name = "deliver_app"
    override val description =
        "交付最终的网页应用 / 小游戏（入口 index.html）。小文件直接传 content；大文件先 write_file 写好再传 source_path。交付后会在对话里出现一张应用卡片，老大点击用内置 WebView 运行。"
    override val parameters: Schema = ObjectSchema(
        properties = listOf(
            "title" to StringSchema("应用标题，一句话（卡片上显示）"),
            "content" to StringSchema("index.html 完整内容（小文件直接给）", nullable = true),
            "source_path" to StringSchema("已写好的入口 html 相对路径（大文件用）", nullable = true),
            "name" to StringSchema("入口文件名，默认 index.html", nullable = true),
            "slug" to StringSchema("作品标识（与策划案共用一个 slug）", nullable = true),
        ),
        required = listOf("title"),
    )

    override suspend fun execute(args: Map<String, JsonValue>, context: ToolContext): String {
        val title = args["title"]?.stringValue ?: "应用"
        // A blank or absent slug falls back to slugify(title), so an app and a doc with the same
        // title share one folder.
        val slug = args["slug"]?.stringValue?.takeIf { it.isNotEmpty() }?.let(::slugify) ?: slugify(title)
        val name = args["name"]?.stringValue?.takeIf { it.isNotEmpty() } ?: "index.html"
        if (name.contains("..")) return "Error: name 不允许包含 '..'"
        val dest: Path = layout.outputsDir(context.topicId).resolve(slug).resolve(name)
        // Both paths are normalized before comparison so that segments such as "." inside name
        // cannot move the destination out of outputs.
        if (!isWithin(layout.outputsDir(context.topicId).normalized(), dest.normalized())) return "Error: name 必须位于 outputs 目录内"

        val content = args["content"]?.stringValue
        val source = args["source_path"]?.stringValue
        // content is checked first, so an empty content string still wins over source_path and
        // writes an empty file.
        if (content != null) {
            AtomicFile.writeString(content, dest)
        } else if (!source.isNullOrEmpty()) {
            val base = layout.root.normalized()
            // source_path is resolved against the workspace root, not the topic, so it can point
            // at any file that write_file produced.
            val src = base.resolve(source).normalized()
            if (!isWithin(base, src)) return "Error: source_path 必须位于工作区内: $source"
            val body = AtomicFile.readString(src) ?: return "Error: source_path 读取失败: $source"
            // When the source already sits at the destination the file is left as is instead of
            // being rewritten onto itself.
            if (src != dest) AtomicFile.writeString(body, dest)
        } else {
            return "Error: 需要 content 或 source_path 之一"
        }

        // The file must exist here before any record or event is produced.
        if (!AtomicFile.exists(dest)) return "Error: 入口文件不存在"
        // Built from the topic, slug and name rather than from dest, giving a workspace-relative
        // path for the record.
        val relPath = "topics/${context.topicId}/outputs/$slug/$name"
        // The size comes from reading the written bytes back, and is 0 when that read returns
        // null.
        val size = AtomicFile.readBytes(dest)?.size?.toLong() ?: 0L
        store.record(
            ArtifactRecord(
                id = "art_${nowEpochMillis()}",
                topicId = context.topicId,
                slug = slug,
                name = name,
                relativePath = relPath,
                summary = title,
                kind = "web",
                sizeBytes = size,
            )
        )
        context.emit(
            mapOf(
                "event" to JsonValue.str("deliver"),
                "kind" to JsonValue.str("app"),
                "title" to JsonValue.str(title),
                "path" to JsonValue.str(dest.toString()),
                "name" to JsonValue.str(name),
            )
        )
        // The reply tells the model not to run or check the app itself.
        return "已交付应用「$title」（已生成应用卡片，老大点开即可运行，不要再用工具自己跑/验证）。"
    }

    /**
     * Compares whole path segments, so base a/b contains a/b/c but not a/bc; a differing root or
     * any remaining ".." segment fails outright.
     */
    private fun isWithin(base: Path, p: Path): Boolean {
        if (p.root != base.root) return false
        if (".." in p.segments) return false
        val b = base.segments
        val s = p.segments
        return s.size >= b.size && s.subList(0, b.size) == b
    }
}
