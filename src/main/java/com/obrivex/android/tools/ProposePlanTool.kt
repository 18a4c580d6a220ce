/*
 * Turns a title, numbered steps and optional risks into a prompt and sends it as a plan
 * interaction with approve and reject options. execute suspends until interaction.request returns.
 * The response is then mapped to one of three instruction strings telling the caller to stop,
 * revise or proceed.
 */
package com.obrivex.android.tools

import com.obrivex.android.core.ArraySchema
import com.obrivex.android.core.InteractionKind
import com.obrivex.android.core.InteractionOption
import com.obrivex.android.core.InteractionRequest
import com.obrivex.android.core.InteractionRequesting
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.ObjectSchema
import com.obrivex.android.core.Schema
import com.obrivex.android.core.StringSchema
import com.obrivex.android.core.Tool
import com.obrivex.android.core.ToolContext

/** 提方案：把多步方案发给老大，等批准/否决/评论。 */
class ProposePlanTool(private val interaction: InteractionRequesting) : Tool {
    override val name = "propose_plan"
    override val description = "提交一个多步骤方案给老大批准/否决/评论后再执行。"
    override val readOnly = true
    override val exclusive = true

    override val parameters: Schema = ObjectSchema(
        properties = listOf(
            "title" to StringSchema("方案标题，一句话"),
            "steps" to ArraySchema("执行步骤", StringSchema()),
            "risks" to StringSchema("潜在风险/回滚方法", nullable = true),
        ),
        required = listOf("title", "steps"),
    )

    override suspend fun execute(args: Map<String, JsonValue>, context: ToolContext): String {
        val title = args["title"]?.stringValue.orEmpty()
        // Non-string array elements are dropped, and a missing steps field yields an empty step
        // block rather than an error.
        val steps: List<String> = (args["steps"]?.arrayValue ?: emptyList()).mapNotNull { it.stringValue }
        val risks = args["risks"]?.stringValue.orEmpty()
        val body = buildString {
            append("方案：").append(title)
            append("\n步骤：\n")
            // Steps are numbered from 1 with a two-space indent; for example, ["a","b"] gives "
            // 1. a" and "  2. b" on separate lines.
            append(steps.mapIndexed { i, s -> "  ${i + 1}. $s" }.joinToString("\n"))
            if (risks.isNotEmpty()) append("\n风险：").append(risks)
        }
        // The id is built from context.parentCallId, so each call is keyed as "plan_" plus that
        // id.
        val request = InteractionRequest(
            id = "plan_${context.parentCallId}",
            kind = InteractionKind.plan,
            title = "方案待批准",
            prompt = body,
            options = listOf(InteractionOption("approve", "批准"), InteractionOption("reject", "否决")),
        )
        val res = interaction.request(request)
        // Order matters: rejection is checked first, so a reject that carries a comment still
        // reads as rejection. An approval with a non-empty comment is treated as a request to
        // revise. Only an approval with no comment means proceed.
        return when {
            !res.approved || res.choiceId == "reject" ->
                "老大否决了这个方案，不要再执行。"
            !res.comment.isNullOrEmpty() ->
                "老大要求修改方案后再交，反馈: ${res.comment}"
            else -> "老大已批准方案，可以执行。"
        }
    }
}
