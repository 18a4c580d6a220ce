/*
 * Loads a skill by name from the skills directory and returns its SKILL.md text under a "# 技能
 * name" heading. No check is made beyond reading the file. A missing file gives an error string
 * that names the path tried and suggests listing skills/.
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

/** 按名加载技能：读 skills 目录下的 {name}/SKILL.md，返回流程正文。 */
class LoadSkillTool(private val layout: WorkspaceLayout) : Tool {
    override val name = "load_skill"
    override val description = "加载某个技能包的正文（SKILL.md），用于按它的流程做事（如 game-design-planning）。"
    override val readOnly = true
    override val parameters: Schema = ObjectSchema(
        properties = listOf("name" to StringSchema("技能名（skills 目录下的子目录名）")),
        required = listOf("name"),
    )

    override suspend fun execute(args: Map<String, JsonValue>, context: ToolContext): String {
        val name = args["name"]?.stringValue ?: return "Error: 缺少 name"
        // The name is used as a directory under skillsDir, so "x" reads skillsDir/x/SKILL.md.
        val file = layout.skillsDir.resolve(name).resolve("SKILL.md")
        val content = AtomicFile.readString(file)
            ?: return "Error: 找不到技能 '$name'（$file）。用 glob 看 skills/ 下有哪些。"
        return "# 技能 $name\n\n$content"
    }
}
