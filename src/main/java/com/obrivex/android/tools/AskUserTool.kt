/*
 * Turns the agent's arguments into a single-question interaction, suspends until the user resolves
 * it, and returns the answer to the model as plain text. execute reads the first entry of
 * questions and falls back to prompt plus options when that question text is blank. It rejects
 * blank questions and ones that look like plan or phase approvals. It then builds an
 * InteractionRequest whose meta repeats the question as a one-element questions array.
 * formatAskResult turns the resolution into text, and execute appends the comment and any note
 * about dropped questions. parseOptions builds the option list for both input shapes.
 */
package com.obrivex.android.tools

import com.obrivex.android.core.ArraySchema
import com.obrivex.android.core.InteractionKind
import com.obrivex.android.core.InteractionOption
import com.obrivex.android.core.InteractionRequest
import com.obrivex.android.core.InteractionRequesting
import com.obrivex.android.core.InteractionResolution
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.ObjectSchema
import com.obrivex.android.core.Schema
import com.obrivex.android.core.StringSchema
import com.obrivex.android.core.Tool
import com.obrivex.android.core.ToolContext
import kotlin.random.Random

/**
 * ask_user —— 让 Agent 自己决定"是不是该反问老大"。
 *
 * 工具行为：
 * 1. 解析 Agent 传来的 questions 第一项，或退回到 prompt + options
 * 2. 通过 InteractionRequesting 拉起 UI、等待老大挑选
 * 3. 把结果格式化成字符串返回给 LLM
 */
class AskUserTool(
    private val interaction: InteractionRequesting,
) : Tool {

    override val name: String = "ask_user"

    override val description: String =
        "卡住 chat 流程，弹一个结构化问题给老大选。适用：任务范围有歧义、高风险确认、" +
            "多方案拍板、开发新产品前对齐想法。**一次只问一个最关键的问题**" +
            "（prompt + options），拿到回答再问下一个。不要用 ask_user 承载方案/阶段验收批准；" +
            "那类用 propose_plan。"

    override val readOnly: Boolean = true

    override val exclusive: Boolean = true

    /**
     * The schema is rebuilt on every read. Nothing is required at the top level, so whether prompt
     * or questions is present is only checked at runtime in execute.
     */
    override val parameters: Schema
        get() {
            // 选项的 schema 在顶层 options 与 questions[].options 之间共用
            val optionSchema = ObjectSchema(
                properties = listOf(
                    "id" to StringSchema("选项 id，简短英文/拼音（仅内部用）"),
                    "label" to StringSchema("选项标题，一句话，老大直接看的"),
                    "description" to StringSchema("补充说明（可选）", nullable = true),
                ),
                required = listOf("id", "label"),
            )
            return ObjectSchema(
                properties = listOf(
                    "prompt" to StringSchema("问题正文，一句话写清这次要确认的那一个点", nullable = true),
                    "options" to ArraySchema(
                        "互斥备选（2-4 个为佳；开放性问题可不给）",
                        optionSchema,
                        true,
                    ),
                    "questions" to ArraySchema(
                        "问题数组（兼容字段）。一次只问一个，通常只放 1 个。",
                        ObjectSchema(
                            properties = listOf(
                                "id" to StringSchema("问题 id（可选）", nullable = true),
                                "header" to StringSchema("问题侧标，2-4 字（可选）", nullable = true),
                                "question" to StringSchema("问题正文"),
                                "options" to ArraySchema("互斥备选（可选）", optionSchema, true),
                            ),
                            required = listOf("question"),
                        ),
                        true,
                    ),
                ),
                required = emptyList(),
            )
        }

    override suspend fun execute(args: Map<String, JsonValue>, context: ToolContext): String {
        val questions = args["questions"]?.arrayValue
        var questionID = "q1"
        var questionHeader = "问题"
        var questionText = ""
        var options = emptyList<InteractionOption>()
        // Worked values: questions absent gives 1 - 1 = 0, an empty array gives -1, and three
        // entries give 2. Only a positive count adds the note at the end.
        val ignoredQuestionCount = (questions?.size ?: 1) - 1

        if (questions != null && questions.isNotEmpty()) {
            val q = questions.first()
            // A missing or blank id or header keeps the default, so the answer lookup in
            // formatAskResult always has a non-blank key.
            questionID = q["id"]?.stringValue?.takeIf { it.isNotBlank() } ?: questionID
            questionHeader = q["header"]?.stringValue?.takeIf { it.isNotBlank() } ?: questionHeader
            questionText = q["question"]?.stringValue.orEmpty()
            options = parseOptions(q["options"]?.arrayValue)
        }

        // The fallback replaces options as well as the text. Options given on a first question
        // with blank text are dropped in favour of the top-level options, which may be empty.
        if (questionText.isBlank()) {
            questionText = args["prompt"]?.stringValue.orEmpty()
            options = parseOptions(args["options"]?.arrayValue)
        }
        if (questionText.isBlank()) {
            return "Error: 需要 'questions' 数组或 'prompt' 至少一个"
        }
        // This check runs after the fallback, so prompt-style calls are screened too. A rejection
        // is returned as an error string rather than thrown, so the model sees the reason.
        if (looksLikePlanOrPhaseApproval(questionText)) {
            return "Error: ask_user 不能用于方案或阶段验收批准。请改用 propose_plan 发起审批交互。"
        }

        // The request id is derived only from context.parentCallId, and meta echoes the question
        // under the same questionID that formatAskResult later looks up.
        val request = InteractionRequest(
            id = "ask_${context.parentCallId}",
            kind = InteractionKind.ask,
            title = "小悟有个问题",
            prompt = questionText,
            options = options,
            meta = mapOf(
                "questions" to JsonValue.arr(
                    listOf(
                        JsonValue.obj(
                            mapOf(
                                "id" to JsonValue.str(questionID),
                                "header" to JsonValue.str(questionHeader),
                                "question" to JsonValue.str(questionText),
                                "options" to JsonValue.arr(
                                    options.map {
                                        JsonValue.obj(
                                            mapOf(
                                                "id" to JsonValue.str(it.id),
                                                "label" to JsonValue.str(it.label),
                                                "description" to JsonValue.str(it.description.orEmpty()),
                                            ),
                                        )
                                    },
                                ),
                            ),
                        ),
                    ),
                ),
            ),
        )

        // The call suspends until the UI resolves the interaction; the tool is declared exclusive.
        val res = interaction.request(request)
        var out = formatAskResult(
            questionID = questionID,
            questionHeader = questionHeader,
            questionText = questionText,
            res = res,
        )
        // The comment is appended after formatting on both paths. Even with a typed answer, the
        // resolution-level comment is still added here.
        if (!res.comment.isNullOrEmpty()) {
            out += "\n补充说明: ${res.comment}"
        }
        // For example, three questions give ignoredQuestionCount 2, and the note reports 3
        // questions passed with only the first shown.
        if (ignoredQuestionCount > 0) {
            out += "\n注意：模型一次传了 ${ignoredQuestionCount + 1} 个问题，已只展示第 1 个；" +
                "后续问题请等这次回答后再单独调用 ask_user。"
        }
        return out
    }

    // ── 私有 ───────────────────────────────────────────

    private fun parseOptions(arr: List<JsonValue>?): List<InteractionOption> {
        // No array means no choices, which the schema describes as an open-ended question.
        if (arr == null) return emptyList()
        return arr.map { v ->
            val id = v["id"]?.stringValue ?: "opt_${Random.nextLong().toString(16)}"
            val label = v["label"]?.stringValue ?: id
            val description = v["description"]?.stringValue
            InteractionOption(id = id, label = label, description = description)
        }
    }

    private fun formatAskResult(
        questionID: String,
        questionHeader: String,
        questionText: String,
        res: InteractionResolution,
    ): String {
        // A typed answer is used only when payload.answers is an object holding an object under
        // exactly this questionID. Anything else drops to the one-line fallback.
        val payloadAnswers = res.payload["answers"]
        val typedAnswer = payloadAnswers
            ?.objectValue
            ?.get(questionID)
            ?.objectValue
        if (typedAnswer != null) {
            // Three key spellings are tried in order: choice_id, then choiceId, then id.
            val choiceID = (typedAnswer["choice_id"]?.stringValue
                ?: typedAnswer["choiceId"]?.stringValue
                ?: typedAnswer["id"]?.stringValue)
            // The label falls back to the resolution label and then to the choice id. The free
            // text falls back to the resolution comment.
            val label = typedAnswer["label"]?.stringValue ?: res.label ?: choiceID
            val text = typedAnswer["text"]?.stringValue ?: typedAnswer["comment"]?.stringValue ?: res.comment

            val sb = StringBuilder()
            sb.append("已获得用户回答：\n")
            sb.append("- id: ").append(questionID).append("\n")
            sb.append("- header: ").append(questionHeader).append("\n")
            sb.append("- question: ").append(questionText).append("\n")
            if (!choiceID.isNullOrBlank()) sb.append("- choice_id: ").append(choiceID).append("\n")
            if (!label.isNullOrBlank()) sb.append("- label: ").append(label).append("\n")
            if (!text.isNullOrBlank()) sb.append("- text: ").append(text).append("\n")
            // trimEnd removes the newline left after the last field. Blank fields are skipped, so
            // the header block can end at the question line.
            return sb.toString().trimEnd()
        }

        // Fallback order is label, then choiceId, then the approved flag mapped to a confirm or
        // cancel word.
        val fallback = res.label ?: res.choiceId ?: if (res.approved) "确认" else "取消"
        return "老大选择: $fallback"
    }

    companion object {
        /**
         * This is a two-stage test: the text must contain approval wording and also wording about
         * a plan, phase or side panel. For example, a text with the acceptance word plus a
         * "whether" word passes the first stage but returns false unless a plan or phase word also
         * appears. Only the marker check ignores case, which matters for "approve"; the second
         * list is matched case-sensitively.
         */
        fun looksLikePlanOrPhaseApproval(question: String): Boolean {
            val text = question.trim()
            // Whitespace-only input is treated as empty and never counts as an approval request.
            if (text.isEmpty()) return false

            val markers = listOf("批准", "审批", "approve", "确认通过", "通过验收", "通过该方案", "通过这个方案", "通过此计划")
            val hasApproval = markers.any { text.contains(it, ignoreCase = true) } ||
                (text.contains("验收") && (text.contains("请") || text.contains("是否") || text.contains("确认")))
            if (!hasApproval) return false

            val phaseOrPlan = listOf("阶段", "分阶段", "计划", "方案", "右侧面板")
            return phaseOrPlan.any { text.contains(it) }
        }
    }
}
