/*
 * Assembles the system prompt for one turn by appending blocks in a fixed order: an optional
 * pinned-output warning, Soul, Tool, workspace identity, skills, profile and memories, asset mode,
 * an asset manifest from disk, the pinned output, and the current time. Templates come from the
 * templates directory, fall back to built-in defaults, and are seeded there by ensureTemplates,
 * which build calls on every turn. The host supplies the dynamic parts through suspend lambdas,
 * and the default lambdas yield a placeholder skills text or no section. The manifest is derived
 * by listing files under the topic's outputs directory.
 */
package com.obrivex.android.runtime

import com.obrivex.android.persistence.AtomicFile
import com.obrivex.android.persistence.WorkspaceLayout
import com.obrivex.android.platform.formatDateTime
import com.obrivex.android.platform.nowEpochMillis

/**
 * Rebuilds the system prompt every turn: templates + identity.md + skills summary +
 * profile/memory + a "Current Time" block. Templates auto-seed on first run.
 */
class ContextBuilder(private val layout: WorkspaceLayout) {

    /** Suppliers wired in by the host app / runtime. */
    var skillsSummaryProvider: suspend () -> String = { "（暂无技能）" }
    /**
     * Returning null or an empty string leaves the matching section out of the prompt; the
     * topic-keyed providers receive the normalised topic id from build.
     */
    var userProfileProvider: suspend () -> String? = { null }
    var globalMemoryProvider: suspend () -> String? = { null }
    var topicMemoryProvider: suspend (String) -> String? = { null }

    /** 资产/深度模式：返回 topic 是否开启。true → 注入资产模式段 + 提醒用 art_designer 真产图；null → 不注入。 */
    var deepModeProvider: suspend (String) -> Boolean? = { null }

    /**
     * 钉住的产出：返回 topic 当前锁定的产出，无则 null。
     * 非空时 prompt 头部注入一道「先判断是否改锁定产出」的提醒，并在末尾列出锁定产出。
     */
    var pinnedArtifactProvider: suspend (String) -> String? = { null }

    /**
     * Used both when seeding identity.md and when substituting {{workspace}} in build.
     */
    private val workspaceRoot: String get() = layout.root.toString()

    /** Seed templates on first run. */
    fun ensureTemplates() {
        // identity.md is seeded with the literal "{topicId}" placeholder so one file serves every
        // topic; build replaces it with the real id each turn.
        val defaults = mapOf(
            "SOUL.md" to DefaultTemplates.soul,
            "TOOL.md" to DefaultTemplates.tool,
            "identity.md" to DefaultTemplates.identity(workspaceRoot, "{topicId}"),
            "skills_section.md" to DefaultTemplates.skillsSection,
        )
        for ((name, content) in defaults) {
            val path = layout.templatesDir.resolve(name)
            // Existing files are never overwritten, so edits to a template survive, while a
            // deleted template is written again on the next call.
            if (!AtomicFile.exists(path)) AtomicFile.writeString(content, path)
        }
    }

    /**
     * Any null read falls back to the built-in default, so a prompt is still produced without the
     * file.
     */
    private fun readTemplate(name: String, fallback: String): String =
        AtomicFile.readString(layout.templatesDir.resolve(name)) ?: fallback

    /**
     * For example, section("Soul", "x") yields "\n# Soul\n\nx", so each block starts on a new line
     * with a level-one heading.
     */
    private fun section(heading: String, body: String) = "\n# $heading\n\n$body"

    /** 资产/深度模式段 —— 开关开/关都给清晰指令，模型不会误判能否真用美术资产。 */
    private fun assetModeSection(enabled: Boolean): String = if (enabled) {
        """🎨 **本项目已开启「深度模式 / 资产模式」——要用真实美术资产，不再只靠程序化绘制。**
- **必须用 `art_designer` 工具**（调豆包生图）生成角色 / 道具 / 图标 / 背景 / 纹理等真实 PNG，存到 `outputs/{slug}/assets/`。
- 提示词规范：中性主体 + 单一主体/居中/四周留白/无场景无文字无分格 + 按玩法写明确视角/朝向 + **纯平涂幕布**；角色/道具/icon 用 `delivery_mode=transparent`。透明底禁止投影/阴影/光影等影子词（opaque 场景图除外）。幕布生图前一次定稿（亮主体黑底、暗主体白底、黑白混合绿幕）；后端每张图只生图一次，抠图在同图调阈值，不会自动重生；失败先改 prompt，同一资产最多手动再试 1 次。
- 先 `load_skill art-designer` 看生图规范（若技能存在），再按需多次调用 `art_designer` 把这个作品需要的图都生成出来。
- 在 HTML/CSS/JS 里用**相对路径**引用这些资产，如 `<img src="assets/hero.png">`、`background:url(assets/bg.png)`、Canvas `drawImage`。
- 音频仍用 WebAudio 程序化合成；UI 细节可叠 Canvas/SVG 增强。
- 这会更耗 token / 更慢，但视觉质感明显更好——这正是老大开深度模式想要的。"""
    } else {
        """⚡ **本项目未开启深度模式**：保持轻量。视觉用 Canvas/CSS/emoji 程序化绘制，音频用 WebAudio 合成，不调 art_designer、不堆二进制资源。"""
    }

    /** 项目媒体资产清单 —— 扫 topic 的 outputs 目录，按项目目录列出图片/音频资产（只读，最多 300 个）；无资产返回 null。 */
    private fun assetManifestSection(topicId: String): String? {
        val base = layout.outputsDir(topicId)
        // 图片 + 音频合一清单 —— 只看文件名/相对路径，不载字节
        val exts = setOf("png", "jpg", "jpeg", "webp", "gif", "svg", "bmp",
            "mp3", "wav", "ogg", "m4a", "aac", "flac")
        // Insertion order keeps project groups in the order the listing first meets them; files
        // inside a group are sorted only when printed.
        val hits = linkedMapOf<String, MutableList<String>>() // project-dir -> [relative paths]
        var count = 0
        val paths = AtomicFile.listFilesRecursive(base)
        for (p in paths) {
            // The cap is checked after the extension filter, so the scan stops at the first match
            // past 300. Only a topic with more than 300 assets gets the "over 300" note.
            val name = p.name
            // The text after the last dot, lowercased: "Hero.PNG" gives "png", and a name with no
            // dot gives "", which fails the filter.
            val ext = name.substringAfterLast('.', "").lowercase()
            if (ext !in exts) continue
            if (count >= 300) { count++; break } // 硬上限：最多列 300 个资产
            // 相对 base 的路径 + 其所属 projectSlug
            val rel = p.toString().removePrefix(base.toString()).trimStart('/')
            // project slug = 第一段目录（根目录文件归 ""）
            val slash = rel.indexOf('/')
            // For that rel, slash is 4, so slug is "game" and the listed path is "assets/a.png"; a
            // file "a.png" at the root has slash -1 and lands under "".
            val slug = if (slash > 0) rel.substring(0, slash) else ""
            val withinProject = if (slash > 0) rel.substring(slash + 1) else rel
            hits.getOrPut(slug) { mutableListOf() }.add(withinProject)
            count++
        }
        // With no matching files build appends no manifest section at all.
        if (count == 0) return null
        val sb = StringBuilder(
            "> 下列是本项目 `outputs/` 目录里已存在的美术/媒体资产。写代码时文件名以本清单为准，" +
            "相关资产要用相对路径接进 HTML/CSS/JS；确实不用的在交付摘要说明。\n\n"
        )
        for ((slug, names) in hits) {
            val projLabel = if (slug.isEmpty()) "`outputs/` 根目录" else "`outputs/$slug/`"
            sb.append("## $projLabel\n")
            for (n in names.sorted()) sb.append("- `$n`\n")
            sb.append('\n')
        }
        // count only passes 300 through the break branch above, so this note appears only after a
        // 301st match.
        if (count > 300) sb.append("> 资产超过 300 个，以上为部分列表，可用 glob 补全。\n")
        return sb.toString().trim()
    }

    /** Build the full system prompt for a turn. */
    suspend fun build(topicId: String?, nowMillis: Long = nowEpochMillis()): String {
        // Both null and "" map to "default", so providers and the outputs directory see the same
        // id for either.
        val tid = topicId?.ifEmpty { "default" } ?: "default"
        ensureTemplates()
        val sb = StringBuilder()

        // 钉住的产出 —— 置顶提醒：先判断是改锁定产出还是起新作品。
        pinnedArtifactProvider(tid)?.takeIf { it.isNotBlank() }?.let {
            // Placed before every section so the warning leads the prompt; a blank pinned value
            // skips it, and the provider is queried again for the listing near the end.
            sb.append(
                "🚨 **本 turn 第一步**：老大已锁定一件产出。先判断老大是要改这件，还是要起新作品。" +
                    "起新作品/判不准时不要调工具，先请老大解除锁定后重发。\n\n---\n\n"
            )
        }

        sb.append(section("Soul", readTemplate("SOUL.md", DefaultTemplates.soul)))
        sb.append(section("Tool", readTemplate("TOOL.md", DefaultTemplates.tool)))

        // Placeholders are replaced after reading, so a custom file and the default fallback both
        // get the real workspace path and topic id.
        val identity = readTemplate("identity.md", DefaultTemplates.identity(workspaceRoot, tid))
            .replace("{{workspace}}", workspaceRoot)
            .replace("{topicId}", tid)
            // identity 缺少「生成铁律」段时，在末尾追加默认模板，自定义内容保留。
            .let { if (it.contains("### 生成铁律")) it else it + "\n\n" + DefaultTemplates.identity(workspaceRoot, tid) }
            // 旧版 identity.md 里的题数说法统一改为 3-8 题。
            .replace("一般一次问 5-8 题", "一般一次问 3-8 题")
            .replace("一般一次问 5~8 题", "一般一次问 3-8 题")
            .replace("一般一次问 5 到 8 题", "一般一次问 3-8 题")
        sb.append(section("Workspace & Conventions", identity))

        val skillsTemplate = readTemplate("skills_section.md", DefaultTemplates.skillsSection)
        // The summary is inserted verbatim wherever the template holds {{skills_summary}}, after a
        // single newline rather than a section heading.
        sb.append("\n").append(skillsTemplate.replace("{{skills_summary}}", skillsSummaryProvider()))

        userProfileProvider()?.takeIf { it.isNotEmpty() }?.let { sb.append(section("User Profile", it)) }
        globalMemoryProvider()?.takeIf { it.isNotEmpty() }?.let { sb.append(section("Global Memory", it)) }
        topicMemoryProvider(tid)?.takeIf { it.isNotEmpty() }?.let { sb.append(section("Topic Memory", it)) }

        // 资产/深度模式 —— 有开关值时注入；开=给 art_designer 指令，关=给轻量兜底。
        deepModeProvider(tid)?.let { deepMode ->
            sb.append(section("资产模式", assetModeSection(deepMode)))
        }

        // 项目媒体资产清单 —— 以磁盘上的文件为准。
        assetManifestSection(tid)?.let { asset ->
            sb.append(section("项目美术 / 媒体资产清单 (磁盘真相)", asset))
        }

        // 钉住的产出 —— 列出锁定产出。
        pinnedArtifactProvider(tid)?.takeIf { it.isNotBlank() }?.let { pinned ->
            sb.append(section("Pinned Artifact (锁定产出)", pinned))
        }

        // Always the final block; nowMillis can be passed in to fix the timestamp instead of
        // reading the clock.
        sb.append(section("Current Time", "now: ${formatDateTime(nowMillis)}"))
        return sb.toString()
    }
}
