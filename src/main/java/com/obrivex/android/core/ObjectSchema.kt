/*
 * Describes a JSON object shape as a Schema: it emits a JSON Schema fragment, coerces raw values,
 * and validates them. Field schemas are looked up by key in the ordered properties list, and both
 * cast and validate recurse into the matching field's schema. A string holding an object passes
 * validate only after cast has parsed it into an object.
 */
package com.obrivex.android.core

class ObjectSchema(
    private val description: String = "",
    private val properties: List<Pair<String, Schema>>,
    private val required: List<String> = emptyList(),
    private val nullable: Boolean = false,
) : Schema {

    /**
     * Returns null for undeclared keys; with duplicate keys the first pair wins.
     */
    private fun schemaFor(key: String): Schema? = properties.firstOrNull { it.first == key }?.second

    override fun jsonSchema(): JsonValue {
        // associate keeps the last pair for a duplicate key, unlike schemaFor.
        val props = properties.associate { it.first to it.second.jsonSchema() }
        // Insertion order fixes key order: type, properties, then the optional description and
        // required.
        val fields = linkedMapOf<String, JsonValue>(
            "type" to JsonValue.str("object"),
            "properties" to JsonValue.obj(props),
        )
        if (description.isNotEmpty()) fields["description"] = JsonValue.str(description)
        if (required.isNotEmpty()) fields["required"] = JsonValue.arr(required.map { JsonValue.str(it) })
        return JsonValue.obj(fields)
    }

    override fun cast(value: JsonValue): JsonValue = when (value) {
        is JsonValue.Str -> {
            val trimmed = value.value.trim()
            // Only text starting with "{" after trimming is parsed, so " {} " is accepted and
            // "[1]" is rejected without parsing.
            if (!trimmed.startsWith("{")) throw SchemaValidationError("期望 object，得到 $value")
            when (val parsed = JsonValue.parseLenient(trimmed)) {
                is JsonValue.Obj -> cast(parsed)
                else -> throw SchemaValidationError("期望 object，得到 $value")
            }
        }
        is JsonValue.Obj -> JsonValue.obj(buildMap {
            // Keys absent from properties are copied unchanged, so cast never drops extra fields.
            for ((k, v) in value.entries) {
                val schema = schemaFor(k)
                put(k, schema?.cast(v) ?: v)
            }
        })
        is JsonValue.Null -> JsonValue.Null
        else -> throw SchemaValidationError("期望 object，得到 $value")
    }

    override fun validate(value: JsonValue, path: String) {
        // Null is accepted only when nullable and skips every other check.
        if (value.isNull) {
            if (!nullable) throw SchemaValidationError("$path: 不可为空")
            return
        }
        if (value !is JsonValue.Obj) throw SchemaValidationError("${path}必须是对象")
        val obj = value.entries

        for (k in required) {
            // A required key holding JSON null counts as missing, even if that field's own schema
            // is nullable.
            if (obj[k] == null || obj[k]!!.isNull) {
                throw SchemaValidationError("$path: 缺少必填字段 '$k'")
            }
        }
        for ((k, schema) in properties) {
            // Absent fields are skipped, and undeclared keys are never validated.
            val v = obj[k] ?: continue
            // Paths are dotted: field b inside a gives "a.b", and a top-level field gives just its
            // key.
            schema.validate(v, if (path.isEmpty()) k else "$path.$k")
        }
    }
}
