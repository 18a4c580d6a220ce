/*
 * Describes an array-valued parameter as a JSON Schema fragment, a coercion of model output into
 * an array, and a validation pass. Each step runs every element through the items schema, so
 * nesting follows whatever schema is passed as items. Coercion accepts real arrays, JSON text,
 * comma lists and broken JSON, falling back from parsing to salvage to cleanup. Validation then
 * enforces nullability, which cast never checks.
 */
package com.obrivex.android.core

class ArraySchema(
    private val description: String = "",
    private val items: Schema,
    private val nullable: Boolean = false,
) : Schema {
    override fun jsonSchema(): JsonValue {
        // Insertion order is kept, so the output lists type and items before any description;
        // nullable is not written into the schema.
        val o = linkedMapOf<String, JsonValue>(
            "type" to JsonValue.str("array"),
            "items" to items.jsonSchema(),
        )
        if (description.isNotEmpty()) o["description"] = JsonValue.str(description)
        return JsonValue.obj(o)
    }

    override fun cast(value: JsonValue): JsonValue {
        if (value is JsonValue.Null) return JsonValue.Null
        // Each element is cast by the items schema, and the first element that fails aborts the
        // whole cast with its error.
        if (value is JsonValue.Arr) return JsonValue.arr(value.items.map { items.cast(it) })
        if (value is JsonValue.Str) return castString(value.value)
        // Numbers, booleans and objects are not wrapped into a single-element array; they are
        // rejected.
        throw SchemaValidationError("期望 array，得到 $value")
    }

    /**
     * Order matters: a well-formed array is tried first, comma splitting applies only to text
     * starting with neither bracket nor a code fence, and only bracket- or fence-led leftovers
     * reach salvage and cleanup.
     */
    private fun castString(s: String): JsonValue {
        val trimmed = s.trim()
        if (trimmed.startsWith("[")) {
            val parsed = JsonValue.parseLenient(trimmed)
            if (parsed is JsonValue.Arr) return JsonValue.arr(parsed.items.map { items.cast(it) })
        }
        // 不像 JSON：逗号分割兜底
        if (!trimmed.startsWith("[") && !trimmed.startsWith("{") && !trimmed.startsWith("```")) {
            // Example: "a, b,c" becomes three string elements a, b and c before the items schema
            // casts them; quotes inside a part stay as plain text.
            val parts = s.split(",").map { JsonValue.str(it.trim()) }
            return JsonValue.arr(parts.map { items.cast(it) })
        }
        // JSON 残骸：先抢救顶层已完整的元素（丢掉最后一个不完整元素），救不回来再清洗整串
        // （去尾逗号/补引号和括号等）。
        val partial = salvageCompleteElements(trimmed)
        if (partial != null) {
            val parsed = JsonValue.parseLenient(partial)
            // An empty salvage result, such as the "[]" returned when no nested element closed,
            // falls through to cleanup.
            if (parsed is JsonValue.Arr && parsed.items.isNotEmpty()) {
                return JsonValue.arr(parsed.items.map { items.cast(it) })
            }
        }
        val cleaned = cleanLLMJsonArray(trimmed)
        // Unchanged text is not reparsed; for bracket-led input that parse already failed at the
        // first attempt.
        if (cleaned != trimmed) {
            val parsed = JsonValue.parseLenient(cleaned)
            if (parsed is JsonValue.Arr) return JsonValue.arr(parsed.items.map { items.cast(it) })
        }
        throw SchemaValidationError("期望 array，收到无法解析为数组的字符串：${trimmed.take(80)}")
    }

    override fun validate(value: JsonValue, path: String) {
        // Null passes only when nullable is set; cast returns Null unchanged, so this is where a
        // missing array is rejected.
        if (value.isNull()) { if (!nullable) throw SchemaValidationError("$path: 不可为空"); return }
        if (value !is JsonValue.Arr) throw SchemaValidationError("$path: 必须是数组")
        // Element paths take the form path[i], for example tags[2], and the first invalid element
        // stops validation.
        value.items.forEachIndexed { i, v -> items.validate(v, "$path[$i]") }
    }

    companion object {
        /** 清洗 LLM 常见的坏 JSON：剥 markdown fence、去尾逗号、补未闭合的引号和括号。 */
        fun cleanLLMJsonArray(s: String): String {
            var text = s
            // The fence's first line, such as a language tag, is dropped, and everything from the
            // last closing fence on is cut.
            if (text.startsWith("```")) {
                val nl = text.indexOf('\n')
                if (nl >= 0) text = text.substring(nl + 1)
                val end = text.lastIndexOf("```")
                if (end >= 0) text = text.substring(0, end)
                text = text.trim()
            }
            // 字符串外的 , ] } → 去掉尾逗号（到末尾则保留该逗号）
            val sb = StringBuilder(text.length)
            var inString = false; var escaped = false
            val chars = text.toCharArray()
            for (i in chars.indices) {
                val c = chars[i]
                if (escaped) { sb.append(c); escaped = false; continue }
                if (c == '\\') { escaped = true; sb.append(c); continue }
                if (c == '"') { inString = !inString; sb.append(c); continue }
                // Only the comma goes; the whitespace before the closer is kept, so [1, 2, ]
                // becomes [1, 2 ].
                if (!inString && c == ',') {
                    var j = i + 1
                    while (j < chars.size && chars[j].isWhitespace()) j++
                    if (j < chars.size && (chars[j] == ']' || chars[j] == '}')) continue
                }
                sb.append(c)
            }
            text = sb.toString()
            // bracket 计数（字符串外）→ 补一个关闭引号 + 缺失的关闭括号（应对截断）
            val open = ArrayDeque<Char>()
            inString = false; escaped = false
            for (c in text) {
                if (escaped) { escaped = false; continue }
                if (c == '\\') { escaped = true; continue }
                if (c == '"') { inString = !inString; continue }
                if (inString) continue
                when (c) {
                    '[', '{' -> open.addLast(c)
                    ']' -> if (open.lastOrNull() == '[') open.removeLast()
                    '}' -> if (open.lastOrNull() == '{') open.removeLast()
                }
            }
            // The open string is closed before any brackets are added, otherwise the closers would
            // land inside it. Closers go in reverse order of opening, so [{"a":"b becomes [{"a":"b"}].
            if (inString) text += "\""
            // A closer with no matching opener adds nothing, and extra closers are left in place.
            while (open.isNotEmpty()) text += if (open.removeLast() == '{') "}" else "]"
            return text
        }

        /** 抢救顶层已完成的元素：不以 `[` 开头 → null；没有完整元素 → `[]`；
         *  否则截到「最后一个完整元素」加 `]`。 */
        fun salvageCompleteElements(s: String): String? {
            val chars = s.toCharArray()
            if (chars.isEmpty() || chars[0] != '[') return null
            // Only a closer that brings depth back to 1 marks an element end, so scalar elements
            // never count: [1, 2, 3 yields [].
            var depth = 0; var inStr = false; var esc = false; var lastCompleteElementEnd = -1
            for (i in chars.indices) {
                val c = chars[i]
                if (esc) { esc = false; continue }
                if (c == '\\') { esc = true; continue }
                if (c == '"') { inStr = !inStr; continue }
                if (inStr) continue
                when (c) {
                    '[', '{' -> depth++
                    ']', '}' -> { depth--; if (depth == 1) lastCompleteElementEnd = i + 1 }
                }
            }
            if (lastCompleteElementEnd <= 0) return "[]"
            // Example: for [{"a":1},{"b": the first } sits at index 7, so the end is 8 and the
            // result is [{"a":1}].
            return s.substring(0, lastCompleteElementEnd).trim() + "]"
        }
    }
}
