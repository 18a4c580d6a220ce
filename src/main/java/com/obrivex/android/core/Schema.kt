package com.obrivex.android.core

/**
 * A runtime-validated parameter schema for [Tool].
 *
 * Combines three jobs in one declaration:
 *  - JSON Schema generation
 *  - runtime type coercion (`cast`): converts raw JSON into the expected shape,
 *    recursively
 *  - structural validation (`validate`): rejects missing required fields,
 *    out-of-range values, etc.
 */
interface Schema {
    fun jsonSchema(): JsonValue

    /**
     * Returns the coerced value. The implementations shown pass JSON null through unchanged,
     * leaving nullability to validate.
     */
    @Throws(SchemaValidationError::class)
    fun cast(value: JsonValue): JsonValue

    /**
     * Validates a runtime [value] against this schema; throws
     * [SchemaValidationError] on mismatch. [path] is used to build a human-readable
     * location string in error messages.
     */
    @Throws(SchemaValidationError::class)
    fun validate(value: JsonValue, path: String = "")
}
