/*
 * Registers an existing workspace file as an artifact of the current topic. `execute` resolves the
 * caller's relative path against the workspace root and refuses it if it lands outside the root or
 * the file does not exist. It then builds an `ArtifactRecord` and passes it to the injected store.
 * Unless `open` is false, it also emits an `artifact_open` event through the tool context.
 * `isWithin` does the containment check segment by segment, and every failure comes back as a
 * string starting with "Error:" rather than as an exception.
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

/**
 * 把产物文件登记到产物注册表；默认自动打开预览（可关闭）。
 */
class RegisterArtifactTool(private val layout: WorkspaceLayout, private val store: ArtifactStore) : Tool {
    override val name = "register_artifact"
    override val description = "把一个已生成的文件登记为本话题产出（默认自动打开预览）。"
    override val parameters: Schema = ObjectSchema(
        properties = listOf(
            "path" to StringSchema("文件相对路径（应在 topics/{话题}/outputs 下）"),
            "summary" to StringSchema("一句话说明", null, null, null, true),
            "kind" to StringSchema("类别覆盖：markdown/code/web/image/data/doc/archive/other", null, null, null, true),
            "display_name" to StringSchema("产物列表展示名（可选）", null, null, null, true),
            "open" to BooleanSchema("是否自动打开（默认 true）", true),
        ),
        required = listOf("path"),
    )

    override suspend fun execute(args: Map<String, JsonValue>, context: ToolContext): String {
        val relative = args["path"]?.stringValue ?: return "Error: 缺少 path"
        // Normalizing collapses "." and resolvable ".." segments, so `isWithin` checks where the
        // path really ends up; for example, "topics/a/../../x" becomes root/x.
        val file = layout.root.resolve(relative).normalized()
        if (!isWithin(layout.root, file)) return "Error: 路径超出工作区: $relative"
        if (!AtomicFile.exists(file)) return "Error: 文件不存在: $relative"

        val filename = file.name
        val displayName = args["display_name"]?.stringValue?.takeIf { it.isNotBlank() } ?: filename
        // The slug is the name of the file's immediate parent directory, so
        // "topics/t1/outputs/a.md" gives "outputs"; "app" is used only when there is no parent.
        val slug = file.parent?.name ?: "app"
        // The size is measured by reading the whole file into memory; a null read is recorded as 0
        // bytes.
        val size = AtomicFile.readBytes(file)?.size?.toLong() ?: 0L

        val artifactId = "art_" + nowId()
        store.record(
            ArtifactRecord(
                id = artifactId,
                topicId = context.topicId,
                slug = slug,
                name = displayName,
                relativePath = relative,
                summary = args["summary"]?.stringValue.orEmpty(),
                kind = args["kind"]?.stringValue ?: guessKind(filename),
                sizeBytes = size,
            ),
        )

        // An absent `open` argument means auto-open.
        val autoOpen = args["open"]?.boolValue ?: true
        if (autoOpen) {
            // The event carries both the resolved absolute path and the caller's original relative
            // string, plus the real filename, not the display name.
            context.emit(
                mapOf(
                    "event" to JsonValue.str("artifact_open"),
                    "path" to JsonValue.str(file.toString()),
                    "relative" to JsonValue.str(relative),
                    "name" to JsonValue.str(filename),
                    "slug" to JsonValue.str(slug),
                ),
            )
        }
        return "已登记产出：$relative\nartifact_id: $artifactId" +
            if (autoOpen) "\n（已自动打开预览）" else ""
    }

    /**
     * Returns true only when `file`, with "." segments ignored, starts with all of base's segments
     * and has no ".." after them. For example, with base /w, /w/topics/x passes, but /other and
     * /w/../x fail.
     */
    private fun isWithin(base: Path, file: Path): Boolean {
        val normalizedBase = base.normalized()
        // Paths with different roots, such as a relative path against an absolute base, are
        // rejected at once.
        if (file.root != normalizedBase.root) return false
        val baseSegments = normalizedBase.segments.filter { it != "." }
        val fileSegments = file.segments.filter { it != "." }
        if (fileSegments.size < baseSegments.size) return false
        if (fileSegments.subList(0, baseSegments.size) != baseSegments) return false
        // A ".." can survive normalization, for example at the front of a relative path, so the
        // part after the prefix is checked as well.
        return ".." !in fileSegments.subList(baseSegments.size, fileSegments.size)
    }
}
