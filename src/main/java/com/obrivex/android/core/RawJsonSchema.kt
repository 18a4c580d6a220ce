package com.obrivex.android.core

/**
 * Schema whose JSON Schema is the given raw value. Any JSON value passes through
 * unchanged and is never rejected.
 */
class RawJsonSchema(private val raw: JsonValue) : Schema {
    override fun jsonSchema(): JsonValue = raw
    override fun cast(value: JsonValue): JsonValue = value
    /**
     * Every value passes; raw is only advertised, never enforced.
     */
    override fun validate(value: JsonValue, path: String) { /* no-op */ }
}
