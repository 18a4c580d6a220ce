/*
 * Describes a number parameter as JSON Schema and checks values against it. jsonSchema writes
 * description and bounds only when they are set, and never writes nullable; cast turns numbers and
 * numeric strings into doubles, so "3.5" becomes 3.5 while "abc" throws; validate applies
 * nullability and bounds.
 */
package com.obrivex.android.core

/**
 * NumberSchema — JSON Schema `{"type":"number"}`。
 */
class NumberSchema(
    private val description: String = "",
    private val minimum: Double? = null,
    private val maximum: Double? = null,
    private val nullable: Boolean = false,
) : Schema {
    override fun jsonSchema(): JsonValue {
        val d = mutableMapOf<String, JsonValue>("type" to JsonValue.str("number"))
        if (description.isNotEmpty()) d["description"] = JsonValue.str(description)
        minimum?.let { d["minimum"] = JsonValue.double(it) }
        maximum?.let { d["maximum"] = JsonValue.double(it) }
        return JsonValue.obj(d)
    }

    override fun cast(value: JsonValue): JsonValue {
        // Null passes through regardless of nullable; validate decides whether it is allowed.
        if (value is JsonValue.Null) return JsonValue.Null
        if (value is JsonValue.Num) return JsonValue.double(value.value)
        if (value is JsonValue.Str) {
            return value.value.toDoubleOrNull()?.let { JsonValue.double(it) }
                ?: throw SchemaValidationError("无法把 \"${value.value}\" 转为 number")
        }
        throw SchemaValidationError("期望 number，得到 $value")
    }

    override fun validate(value: JsonValue, path: String) {
        if (value.isNull()) {
            if (!nullable) throw SchemaValidationError("$path: 不可为空")
            return
        }
        val n = value.doubleValue
            ?: throw SchemaValidationError("$path: 必须是数字")
        // Bounds are inclusive: with minimum 0, 0.0 passes and -0.1 throws.
        minimum?.let { if (n < it) throw SchemaValidationError("$path: 需 >= $it") }
        maximum?.let { if (n > it) throw SchemaValidationError("$path: 需 <= $it") }
    }
}
