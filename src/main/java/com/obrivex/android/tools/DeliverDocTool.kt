/*
 * Saves a Markdown document into the topic's outputs under a slug folder, records it as a markdown
 * artifact and emits a deliver event of kind doc. execute builds the file name from the title when
 * none is given, forces a .md ending, and rejects any name that would leave outputs. The write,
 * the record and the event follow in that order.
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
 * 交付一份 Markdown 文档（策划案 / 说明 / 报告）。
 * 把正文收编进 outputs/，登记产物，并 emit deliver——UI 据此渲染可点开的文档卡片。
 */
class DeliverDocTool(private val layout: WorkspaceLayout, private val store: ArtifactStore) : Tool {
    override val name = "deliver_doc"
    override val description =
        "交付一份 Markdown 文档（策划案 / 说明 / 报告）。直接传 content（完整 markdown 正文）。交付后会在对话里出现一张可点开的卡片，老大点击用内置阅读器查看。"
    override val parameters: Schema = ObjectSchema(
        properties = listOf(
            "title" to StringSchema("文档标题，一句话（卡片上显示）"),
            "content" to StringSchema("完整的 Markdown 正文"),
            "name" to StringSchema("文件名，默认按标题生成，如 策划案.md", nullable = true),
            "slug" to StringSchema("作品标识（与同一作品的应用共用一个 slug）", nullable = true),
        ),
        required = listOf("title", "content"),
    )

    override suspend fun execute(args: Map<String, JsonValue>, context: ToolContext): String {
        val title = args["title"]?.stringValue ?: "文档"
        // content is required here; when it is missing an error string is returned before anything
        // is written.
        val content = args["content"]?.stringValue ?: return "Error: 缺少 content"
        val slug = args["slug"]?.stringValue?.takeIf { it.isNotEmpty() }?.let(::slugify) ?: slugify(title)
        // With no name, a title of Plan gives Plan.md.
        var name = args["name"]?.stringValue?.takeIf { it.isNotEmpty() } ?: "$title.md"
        // The check ignores case, so notes.MD is kept while notes.txt becomes notes.txt.md.
        if (!name.endsWith(".md", ignoreCase = true)) name += ".md"
        // This runs after the suffix is added, so the final name is the one checked.
        if (name.contains("..")) return "Error: name 不允许包含 '..'"
        val outputs = layout.outputsDir(context.topicId)
        val dest: Path = outputs.resolve(slug).resolve(name)
        // The trailing separator in the prefix means a sibling folder such as outputs2 does not
        // pass as being inside outputs.
        if (!dest.normalized().toString().startsWith("${outputs.normalized()}${Path.DIRECTORY_SEPARATOR}")) return "Error: name 必须位于 outputs 目录内"
        AtomicFile.writeString(content, dest)
        // The same workspace-relative form as app deliveries,
        // topics/<topic>/outputs/<slug>/<name>.
        val relPath = "topics/${context.topicId}/outputs/$slug/$name"
        store.record(
            ArtifactRecord(
                id = "art_${nowEpochMillis()}",
                topicId = context.topicId,
                slug = slug,
                name = name,
                relativePath = relPath,
                summary = title,
                kind = "markdown",
                sizeBytes = AtomicFile.readBytes(dest)?.size?.toLong() ?: 0L,
            )
        )
        context.emit(
            mapOf(
                "event" to JsonValue.str("deliver"),
                "kind" to JsonValue.str("doc"),
                "title" to JsonValue.str(title),
                "path" to JsonValue.str(dest.toString()),
                "name" to JsonValue.str(name),
            )
        )
        // The reply tells the model that the card is ready and that it need not reopen the
        // document or check how it renders.
        return "已交付文档「$title」（已生成卡片，老大点开即可阅读，无需你再打开/校对渲染）。"
    }
}
