/*
 * Reads loosely typed fields from a JsonValue by trying the given key names in order and taking
 * the first value with a usable shape. When no name matches, each helper falls back to an empty
 * string, 0, false, an empty map or an empty list. The top-level textOf, longOf, booleanOf and
 * stringMapOf functions forward to the extension versions. Booleans and arrays also accept
 * alternative encodings.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

fun JsonValue.text(vararg names: String): String {
    names.forEach { name ->
        val value = this[name] ?: return@forEach
        // A string wins over a number, and a number such as 42 becomes "42"; a key holding any
        // other type is skipped so the next name is tried.
        value.stringValue?.let { return it }
        value.intValue?.let { return it.toString() }
    }
    return ""
}

@JvmName("textOf") fun text(json: JsonValue, vararg names: String): String = json.text(*names)
@JvmName("longOf") fun long(json: JsonValue, vararg names: String): Long = json.long(*names)
@JvmName("booleanOf") fun boolean(json: JsonValue, vararg names: String): Boolean = json.boolean(*names)
@JvmName("stringMapOf") fun stringMap(json: JsonValue, vararg names: String): Map<String, String> = json.stringMap(*names)

fun JsonValue.long(vararg names: String): Long = longOrNull(*names) ?: 0L

fun JsonValue.longOrNull(vararg names: String): Long? = names.firstNotNullOfOrNull { this[it]?.intValue }

fun JsonValue.boolean(vararg names: String): Boolean = names.firstNotNullOfOrNull { key ->
    this[key]?.wireBooleanOrNull()
} ?: false

// Accepts real booleans, numbers (non-zero is true) and "true"/"false" strings.
private fun JsonValue.wireBooleanOrNull(): Boolean? {
    boolValue?.let { return it }
    intValue?.let { return it != 0L }
    return when (stringValue?.trim()?.lowercase()) {
        "true" -> true
        "false" -> false
        else -> null
    }
}

fun JsonValue.stringMap(vararg names: String): Map<String, String> {
    names.forEach { name ->
        this[name]?.objectValue?.let { map ->
            return map.mapNotNull { (key, value) -> value.stringValue?.let { key to it } }.toMap()
        }
    }
    return emptyMap()
}

fun JsonValue.stringList(vararg names: String): List<String> {
    names.forEach { name ->
        this[name]?.wireArrayOrNull()?.let { values ->
            return values.mapNotNull { it.stringValue }
        }
    }
    return emptyList()
}

// Arrays may also arrive encoded as a JSON string.
private fun JsonValue.wireArrayOrNull(): List<JsonValue>? {
    arrayValue?.let { return it }
    val encoded = stringValue ?: return null
    // If parseLenient gives null or a non-array, the caller moves on to the next name.
    return JsonValue.parseLenient(encoded)?.arrayValue
}
