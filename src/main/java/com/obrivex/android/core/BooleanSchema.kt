/*
 * Describes a boolean parameter: emits its JSON Schema fragment, coerces string forms to booleans,
 * and validates the result, with nullability enforced only in validation.
 */
package com.obrivex.android.core

import java.util.Locale

class BooleanSchema(
    private val description: String = "",
    private val nullable: Boolean = false,
) : Schema {
    override fun jsonSchema(): JsonValue {
        val o = linkedMapOf<String, JsonValue>("type" to JsonValue.str("boolean"))
        if (description.isNotEmpty()) o["description"] = JsonValue.str(description)
        return JsonValue.obj(o)
    }

    /**
     * Strings match case-insensitively, so "TRUE" becomes true, while "yes", "1" and numbers are
     * rejected.
     */
    override fun cast(value: JsonValue): JsonValue = when (value) {
        is JsonValue.Null -> JsonValue.Null
        is JsonValue.Bool -> value
        is JsonValue.Str -> when (value.value.lowercase(Locale.ROOT)) {
            "true" -> JsonValue.bool(true)
            "false" -> JsonValue.bool(false)
            else -> throw SchemaValidationError("无法把 \"${value.value}\" 转为 boolean")
        }
        else -> throw SchemaValidationError("期望 boolean，得到 $value")
    }

    /**
     * Null passes only when nullable is set; cast itself lets Null through.
     */
    override fun validate(value: JsonValue, path: String) {
        if (value.isNull()) { if (!nullable) throw SchemaValidationError("$path: 不可为空"); return }
        if (value !is JsonValue.Bool) throw SchemaValidationError("$path: 必须是布尔")
    }
}
