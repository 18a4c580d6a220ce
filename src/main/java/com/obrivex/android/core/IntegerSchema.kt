/*
 * Describes an integer parameter. jsonSchema emits the type with an optional description and
 * bounds. cast turns nulls, numbers and numeric strings into integer values. validate checks
 * nullability, integrality and the inclusive bounds, and names the given path in each error.
 */
package com.obrivex.android.core

class IntegerSchema(
    private val description: String = "",
    private val minimum: Long? = null,
    private val maximum: Long? = null,
    private val nullable: Boolean = false,
) : Schema {
    override fun jsonSchema(): JsonValue {
        // linkedMapOf keeps insertion order, so "type" always comes first, followed by any
        // description, minimum and maximum.
        val d = linkedMapOf<String, JsonValue>("type" to JsonValue.str("integer"))
        if (description.isNotEmpty()) d["description"] = JsonValue.str(description)
        if (minimum != null) d["minimum"] = JsonValue.int(minimum)
        if (maximum != null) d["maximum"] = JsonValue.int(maximum)
        return JsonValue.obj(d)
    }

    override fun cast(value: JsonValue): JsonValue = when (value) {
        is JsonValue.Null -> JsonValue.Null
        is JsonValue.Num -> JsonValue.int(value.value.toLong())
        is JsonValue.Str -> {
            val str = value.value
            // Whole-number text such as "7" parses directly, while "7.9" fails toLongOrNull,
            // parses as a double and truncates to 7.
            str.toLongOrNull()?.let { JsonValue.int(it) }
                ?: str.toDoubleOrNull()?.let { JsonValue.int(it.toLong()) }
                ?: throw SchemaValidationError("无法把 \"$str\" 转为 integer")
        }
        else -> throw SchemaValidationError("期望 integer，得到 $value")
    }

    override fun validate(value: JsonValue, path: String) {
        // Null passes only when nullable is set, and the bound checks are then skipped.
        if (value.isNull()) {
            if (!nullable) throw SchemaValidationError("$path: 不可为空")
            return
        }
        // Unlike cast, this check rejects a number unless isInt holds instead of converting it.
        if (value !is JsonValue.Num || !value.isInt) throw SchemaValidationError("$path: 必须是整数")
        val n = value.value.toLong()
        if (minimum != null && n < minimum) throw SchemaValidationError("$path: 需 >= $minimum")
        if (maximum != null && n > maximum) throw SchemaValidationError("$path: 需 <= $maximum")
    }
}
