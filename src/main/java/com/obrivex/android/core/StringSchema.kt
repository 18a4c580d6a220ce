/*
 * String schema that emits JSON Schema with optional enum and length bounds, coerces numbers and
 * booleans to text, and checks length and enum membership.
 */
package com.obrivex.android.core

class StringSchema(
    private val description: String = "",
    private val minLength: Int? = null,
    private val maxLength: Int? = null,
    private val enumValues: List<String>? = null,
    private val nullable: Boolean = false,
) : Schema {

    override fun jsonSchema(): JsonValue {
        val out = linkedMapOf<String, JsonValue>("type" to JsonValue.str("string"))
        if (description.isNotEmpty()) out["description"] = JsonValue.str(description)
        enumValues?.let { ev -> out["enum"] = JsonValue.arr(ev.map { JsonValue.str(it) }) }
        minLength?.let { out["minLength"] = JsonValue.int(it) }
        maxLength?.let { out["maxLength"] = JsonValue.int(it) }
        return JsonValue.obj(out)
    }

    /**
     * Numbers flagged isInt are printed through toLong, so no fractional part appears; other
     * numbers use their own toString. Arrays and objects are rejected.
     */
    override fun cast(value: JsonValue): JsonValue = when (value) {
        is JsonValue.Str -> value
        is JsonValue.Num -> JsonValue.str(
            if (value.isInt) value.value.toLong().toString() else value.value.toString(),
        )
        is JsonValue.Bool -> JsonValue.str(if (value.value) "true" else "false")
        is JsonValue.Null -> JsonValue.Null
        else -> throw SchemaValidationError("期望 string，得到 $value")
    }

    override fun validate(value: JsonValue, path: String) {
        // Null skips the length and enum checks entirely when nullable.
        if (value.isNull) {
            if (!nullable) throw SchemaValidationError("$path: 不可为空")
            return
        }
        val s = value.stringValue ?: throw SchemaValidationError("$path: 必须是字符串")
        // Length counts UTF-16 code units, so a character outside the Basic Multilingual Plane
        // counts as 2.
        minLength?.let { if (s.length < it) throw SchemaValidationError("$path: 长度需 >= $it") }
        maxLength?.let { if (s.length > it) throw SchemaValidationError("$path: 长度需 <= $it") }
        // The membership test is exact and case-sensitive, and it runs after the length checks, so
        // a length error is reported first.
        if (enumValues != null && s !in enumValues) {
            throw SchemaValidationError("$path: 必须是 $enumValues 之一")
        }
    }
}
