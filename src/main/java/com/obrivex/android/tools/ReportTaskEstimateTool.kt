/*
 * Accepts a pre-work estimate of token budget and duration, normalizes the ranges, emits it as a
 * `task_estimate` event through the tool context, and returns a readable summary. The tool is
 * marked read-only because it changes no files. Missing numbers fall back to zero, and each
 * maximum is raised to at least its minimum before anything is emitted. The item list appears only
 * in the returned text and is not part of the event.
 */
package com.obrivex.android.tools

import com.obrivex.android.core.ArraySchema
import com.obrivex.android.core.IntegerSchema
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.NumberSchema
import com.obrivex.android.core.ObjectSchema
import com.obrivex.android.core.Schema
import com.obrivex.android.core.StringSchema
import com.obrivex.android.core.Tool
import com.obrivex.android.core.ToolContext

/**
 * 估算上报工具：动手前用固定 schema 上报本次任务的 token 预算与预计完成时间。
 */
class ReportTaskEstimateTool : Tool {
    override val name = "report_task_estimate"
    override val description = "开发/产出动手前上报本次任务的 token 预算与预计完成时间（告知老大，报完直接开工）。"
    override val readOnly = true
    override val parameters: Schema = ObjectSchema(
        properties = listOf(
            "tokens_min" to IntegerSchema("预计 token 预算下限", 1L),
            "tokens_max" to IntegerSchema("预计 token 预算上限", 1L),
            "seconds_min" to NumberSchema("预计完成时间下限(秒)", 1.0),
            "seconds_max" to NumberSchema("预计完成时间上限(秒)", 1.0),
            "summary" to StringSchema("一句话说明产出清单和估算依据", null, null, null, true),
            "items" to ArraySchema("产出清单", StringSchema("产出项"), true),
        ),
        required = listOf("tokens_min", "tokens_max", "seconds_min", "seconds_max"),
    )

    override suspend fun execute(args: Map<String, JsonValue>, context: ToolContext): String {
        val tokensMin = args["tokens_min"]?.intValue ?: 0L
        // This clamps inverted ranges: tokens_min 5000 with tokens_max 3000 is reported as
        // 5000–5000.
        val tokensMax = maxOf(tokensMin, args["tokens_max"]?.intValue ?: 0L)
        val secondsMin = args["seconds_min"]?.doubleValue ?: 0.0
        val secondsMax = maxOf(secondsMin, args["seconds_max"]?.doubleValue ?: 0.0)
        // Array entries that are not strings are silently dropped; a missing array gives an empty
        // list.
        val items = args["items"]?.arrayValue?.mapNotNull { it.stringValue } ?: emptyList()
        val summary = args["summary"]?.stringValue.orEmpty()

        context.emit(
            mapOf(
                "event" to JsonValue.str("task_estimate"),
                "tokens_min" to JsonValue.int(tokensMin),
                "tokens_max" to JsonValue.int(tokensMax),
                "seconds_min" to JsonValue.double(secondsMin),
                "seconds_max" to JsonValue.double(secondsMax),
                "summary" to JsonValue.str(summary),
            ),
        )

        // The ranges are joined with an en dash, and both durations go through `formatDuration`,
        // so one range can mix units, such as "30 秒–2 分钟".
        var text = "已上报预算：约 ${tokensMin}–${tokensMax} tokens，预计 " +
            "${formatDuration(secondsMin)}–${formatDuration(secondsMax)}。"
        if (items.isNotEmpty()) text += "\n产出清单：${items.joinToString("、")}。"
        if (summary.isNotEmpty()) text += "\n$summary"
        text += "\n（已告知老大，直接开工。）"
        return text
    }

    /**
     * The value is truncated, not rounded: 150.0 gives "2 分钟", 59.9 gives "59 秒", and anything
     * from 60 up switches to whole minutes.
     */
    private fun formatDuration(seconds: Double): String = if (seconds >= 60) {
        "${(seconds / 60).toInt()} 分钟"
    } else {
        "${seconds.toInt()} 秒"
    }
}
