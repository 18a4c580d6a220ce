/*
 * Saves one output file under a topic's outputs/<slug>/ directory, registers it in the
 * ArtifactStore and may emit an artifact_open event for preview. Arguments resolve to a slug, then
 * to a target path that must stay inside that slug directory. The file comes from inline content
 * or is copied from a workspace file. Its size is read back from disk for the record, which reuses
 * the pinned artifact's id only when the slug matches. The returned text reports the relative path
 * and artifact id.
 */
package com.obrivex.android.tools

import com.obrivex.android.core.BooleanSchema
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.ObjectSchema
import com.obrivex.android.core.Schema
import com.obrivex.android.core.StringSchema
import com.obrivex.android.core.Tool
import com.obrivex.android.core.ToolContext
import com.obrivex.android.persistence.AtomicFile
import com.obrivex.android.persistence.WorkspaceLayout
import okio.Path

/** 把产出保存到话题 outputs 目录：写入文件 + 登记产物记录 +（默认按类型）发出 artifact_open 事件打开预览。 */
class SaveToOutputsTool(
    private val layout: WorkspaceLayout,
    private val store: ArtifactStore,
) : Tool {
    override val name = "save_to_outputs"
    override val description =
        "把一份产出保存到本话题 outputs 目录并（默认）自动在预览里打开。" +
            "小文本直接传 content；大 HTML/游戏先用 write_file 写好再传 source_path。" +
            "slug 标识一份作品，续作请回传原 slug。"
    override val parameters: Schema = ObjectSchema(
        properties = listOf(
            "name" to StringSchema("文件名，如 index.html（可含子目录，禁 ..）"),
            "content" to StringSchema("文件内容（小文件直接给）", nullable = true),
            "source_path" to StringSchema("已写好的源文件相对路径（大文件用）", nullable = true),
            "slug" to StringSchema("作品标识（续作回传原 slug）", nullable = true),
            "summary" to StringSchema("一句话说明这份产出", nullable = true),
            "kind" to StringSchema("类别覆盖：markdown/code/web/image/data/doc/archive/other", nullable = true),
            "display_name" to StringSchema("产物列表展示名（可选）", nullable = true),
            "open" to BooleanSchema("是否自动打开预览（默认按类型判断）", true),
        ),
        required = listOf("name"),
    )

    override suspend fun execute(args: Map<String, JsonValue>, context: ToolContext): String {
        val fileName = args["name"]?.stringValue ?: return "Error: 缺少 name"
        // Any '..' substring is rejected, even inside a name like "a..b".
        if (".." in fileName) return "Error: name 不允许包含 '..'"
        val topicId = context.topicId

        // The pinned record is fetched once and serves both the slug fallback and the id reuse
        // below.
        val pinned = store.pinned(topicId)
        // 优先用传入的 slug，其次沿用置顶产物的 slug，最后由文件名生成
        val slug = args["slug"]?.stringValue?.takeIf { it.isNotEmpty() }?.let(::slugify)
            ?: pinned?.slug
            ?: slugify(fileName.substringBeforeLast('.').substringAfterLast('/'))
        val summary = args["summary"]?.stringValue ?: ""
        val kindOverride = args["kind"]?.stringValue
        // A blank display_name falls back to the raw file name.
        val displayName = args["display_name"]?.stringValue?.ifBlank { null } ?: fileName

        // For example, slug "snake" and name "game/index.html" give
        // outputs(topic)/snake/game/index.html.
        val outputBase: Path = layout.outputsDir(topicId).resolve(slug)
        val target: Path = outputBase.resolve(fileName).normalized()
        if (!isWithin(outputBase, target)) return "Error: name 必须位于 outputs 目录内"
        val content = args["content"]?.stringValue
        val sourcePath = args["source_path"]?.stringValue
        when {
            // When both are given, content wins and source_path is ignored.
            content != null -> AtomicFile.writeString(content, target)
            !sourcePath.isNullOrEmpty() -> {
                // source_path is resolved against the workspace root, not the outputs directory.
                val src = layout.root.resolve(sourcePath).normalized()
                if (!isWithin(layout.root, src)) return "Error: source_path 必须位于工作区内: $sourcePath"
                val text = AtomicFile.readString(src)
                    ?: return "Error: source_path 读取失败: $sourcePath"
                // No copy is made when the source already is the target file.
                if (src != target) AtomicFile.writeString(text, target)
            }
            else -> return "Error: 需要 content 或 source_path 之一"
        }

        val relative = "topics/$topicId/outputs/$slug/$fileName"
        // Size is read back from what landed on disk, and is 0 if the read returns null.
        val size = AtomicFile.readBytes(target)?.size?.toLong() ?: 0L
        // A new id is minted whenever the slug differs from the pinned one, so passing a new slug
        // starts a separate artifact.
        val id = pinned?.takeIf { it.slug == slug }?.id ?: "art_${nowId()}"
        store.record(
            ArtifactRecord(
                id = id,
                topicId = topicId,
                slug = slug,
                name = displayName,
                relativePath = relative,
                summary = summary,
                kind = kindOverride ?: guessKind(fileName),
                sizeBytes = size,
            ),
        )

        // An explicit open argument overrides the per-type default.
        val autoOpen = args["open"]?.boolValue ?: shouldAutoOpenByDefault(fileName)
        if (autoOpen) {
            context.emit(
                mapOf(
                    "event" to JsonValue.str("artifact_open"),
                    "path" to JsonValue.str(target.toString()),
                    "relative" to JsonValue.str(relative),
                    "name" to JsonValue.str(fileName),
                    "slug" to JsonValue.str(slug),
                ),
            )
        }
        return buildString {
            append("已保存产出：").append(relative)
            append("\nartifact_id: ").append(id)
            if (autoOpen) append("\n（已自动打开预览，不用再手动打开/验证）")
        }
    }

    /**
     * Comparison is by path segments, not string prefix, so "out/ab" is not inside "out/a":
     * ["out","ab"] does not start with ["out","a"].
     */
    private fun isWithin(base: Path, candidate: Path): Boolean {
        val b = base.normalized()
        val c = candidate.normalized()
        // An absolute path is never considered inside a relative base, nor is a path on a
        // different root.
        if (b.isAbsolute != c.isAbsolute || b.root != c.root) return false
        val baseSegments = b.segments.filter { it.isNotEmpty() && it != "." }
        val candSegments = c.segments.filter { it.isNotEmpty() && it != "." }
        // A '..' that survives normalization climbs above the starting point, so it is rejected
        // unless the base itself has one.
        if (".." in candSegments && ".." !in baseSegments) return false
        // Equal segment lists count as within, so the base directory itself passes.
        return candSegments.size >= baseSegments.size &&
            candSegments.subList(0, baseSegments.size) == baseSegments
    }
}
