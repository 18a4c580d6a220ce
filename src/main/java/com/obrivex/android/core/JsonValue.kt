package com.obrivex.android.core

/**
 * An immutable JSON value: [Null], [Bool], [Num], [Str], [Arr] or [Obj].
 *
 * Values are built with the companion builders ([str], [int], [double], [bool], [arr], [obj]) or
 * read with [parse] (strict, throws [ParseException]), [parseLenient] (null instead of throwing)
 * and [parseBackup] (strict, rejects duplicate keys, fails with an [IllegalStateException]).
 *
 * The typed accessors ([stringValue], [intValue], [doubleValue], [boolValue], [arrayValue],
 * [objectValue]) never coerce: each is non-null only for its own kind, so a numeric string has no
 * [intValue] and a number has no [stringValue].
 *
 * Equality is structural; numbers compare by numeric value, so `int(1)` equals a parsed `1.0`.
 * [toString] gives the compact serialized form.
 */
sealed class JsonValue {

    /** JSON `null`. A missing key is Kotlin null instead; see [get]. */
    object Null : JsonValue()

    data class Bool(val value: Boolean) : JsonValue()

    /**
     * A JSON number held as a double. Numbers that arrive as longs (from [int], the Long
     * constructor or an integer literal in parsed text) also keep their exact Long, so integers
     * beyond 2^53 keep every digit in [intValue] and in the serialized text.
     *
     * [isInt] tells whether the number is whole. It defaults to a numeric check, so 3 and 3.0
     * are both whole, matching JSON Schema's "integer".
     */
    class Num private constructor(
        val value: Double,
        val isInt: Boolean,
        private val exact: Long?,
    ) : JsonValue() {

        constructor(value: Double, isInt: Boolean = isWhole(value)) : this(value, isInt, null)

        constructor(value: Long, isInt: Boolean = true) : this(value.toDouble(), isInt, value)

        /** The integral value, or null when the number is fractional, not finite or outside Long. */
        internal val wholeValue: Long?
            get() = exact ?: if (isWhole(value) && value >= LONG_MIN_AS_DOUBLE && value < TWO_POW_63) {
                value.toLong()
            } else {
                null
            }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Num) return false
            if (exact != null && other.exact != null) return exact == other.exact
            return value == other.value
        }

        // Equal numbers always share a double, and whole doubles hash by their Long, so 0.0 and
        // -0.0 hash alike.
        override fun hashCode(): Int =
            if (isWhole(value) && value >= LONG_MIN_AS_DOUBLE && value < TWO_POW_63) {
                value.toLong().hashCode()
            } else {
                value.hashCode()
            }
    }

    data class Str(val value: String) : JsonValue()

    data class Arr(val items: List<JsonValue>) : JsonValue()

    /** Keys keep their insertion order (parsed objects keep document order). */
    data class Obj(val entries: Map<String, JsonValue>) : JsonValue()

    /** Thrown by [parse] for text that is not a single well-formed JSON value. */
    class ParseException(message: String, val position: Int) : IllegalArgumentException(message)

    // ── Typed accessors ───────────────────────────────────────────────────

    /** The text of a [Str]; null for every other kind. */
    val stringValue: String?
        get() = (this as? Str)?.value

    /** The whole value of a [Num]; null for fractional numbers and every other kind. */
    val intValue: Long?
        get() = (this as? Num)?.wholeValue

    /** The value of a [Num]; null for every other kind. */
    val doubleValue: Double?
        get() = (this as? Num)?.value

    /** The value of a [Bool]; null for every other kind. */
    val boolValue: Boolean?
        get() = (this as? Bool)?.value

    /** The items of an [Arr]; null for every other kind. */
    val arrayValue: List<JsonValue>?
        get() = (this as? Arr)?.items

    /** The entries of an [Obj]; null for every other kind. */
    val objectValue: Map<String, JsonValue>?
        get() = (this as? Obj)?.entries

    /** True only for JSON [Null]. */
    val isNull: Boolean
        get() = this === Null

    /** Call form of [isNull]. */
    @JvmName("isNullValue")
    fun isNull(): Boolean = this === Null

    /** The value under [key] of an [Obj]; null when absent or when this is not an object. */
    operator fun get(key: String): JsonValue? = (this as? Obj)?.entries?.get(key)

    /** The item at [index] of an [Arr]; null when out of range or when this is not an array. */
    operator fun get(index: Int): JsonValue? = (this as? Arr)?.items?.getOrNull(index)

    /** The string under [key]; null when absent or not a string. */
    fun string(key: String): String? = get(key)?.stringValue

    // ── Serialization ─────────────────────────────────────────────────────

    /**
     * Compact JSON text with no whitespace. Object keys keep their order unless [sorted] or
     * [canonical] is set, in which case keys are sorted at every level, so equal values always
     * give the same text. Whole numbers print without a fraction (3.0 gives `3`); NaN and
     * infinities, which JSON cannot hold, print as `null`.
     */
    fun serialized(sorted: Boolean = false, canonical: Boolean = false): String {
        val out = StringBuilder()
        writeTo(out, sorted || canonical)
        return out.toString()
    }

    final override fun toString(): String = serialized()

    private fun writeTo(out: StringBuilder, sortKeys: Boolean) {
        when (this) {
            is Null -> out.append("null")
            is Bool -> out.append(if (value) "true" else "false")
            is Num -> {
                val whole = wholeValue
                when {
                    whole != null -> out.append(whole)
                    value.isNaN() || value.isInfinite() -> out.append("null")
                    else -> out.append(value.toString())
                }
            }
            is Str -> quote(value, out)
            is Arr -> {
                out.append('[')
                items.forEachIndexed { i, item ->
                    if (i > 0) out.append(',')
                    item.writeTo(out, sortKeys)
                }
                out.append(']')
            }
            is Obj -> {
                out.append('{')
                val keys = if (sortKeys) entries.keys.sorted() else entries.keys
                var first = true
                for (key in keys) {
                    if (!first) out.append(',')
                    first = false
                    quote(key, out)
                    out.append(':')
                    entries.getValue(key).writeTo(out, sortKeys)
                }
                out.append('}')
            }
        }
    }

    // ── Parsing ───────────────────────────────────────────────────────────

    /** Strict RFC 8259 recursive-descent parser over the whole text. */
    private class Parser(private val text: String, private val rejectDuplicateKeys: Boolean) {
        private var pos = 0

        fun document(): JsonValue {
            skipWhitespace()
            val value = value(0)
            skipWhitespace()
            if (pos < text.length) fail("多余的内容")
            return value
        }

        private fun value(depth: Int): JsonValue {
            if (pos >= text.length) fail("内容意外结束")
            return when (val c = text[pos]) {
                '{' -> obj(depth + 1)
                '[' -> arr(depth + 1)
                '"' -> Str(string())
                't' -> literal("true", Bool(true))
                'f' -> literal("false", Bool(false))
                'n' -> literal("null", Null)
                '-', in '0'..'9' -> number()
                else -> fail("无法识别的字符 '$c'")
            }
        }

        private fun obj(depth: Int): JsonValue {
            if (depth > MAX_DEPTH) fail("嵌套层级过深")
            pos++ // '{'
            val entries = LinkedHashMap<String, JsonValue>()
            skipWhitespace()
            if (peek() == '}') {
                pos++
                return Obj(entries)
            }
            while (true) {
                skipWhitespace()
                if (peek() != '"') fail("对象的键必须是字符串")
                val keyAt = pos
                val key = string()
                skipWhitespace()
                if (peek() != ':') fail("缺少 ':'")
                pos++
                skipWhitespace()
                val item = value(depth)
                if (rejectDuplicateKeys && entries.containsKey(key)) {
                    pos = keyAt
                    fail("重复的键 \"$key\"")
                }
                entries[key] = item
                skipWhitespace()
                when (peek()) {
                    ',' -> pos++
                    '}' -> {
                        pos++
                        return Obj(entries)
                    }
                    else -> fail("缺少 ',' 或 '}'")
                }
            }
        }

        private fun arr(depth: Int): JsonValue {
            if (depth > MAX_DEPTH) fail("嵌套层级过深")
            pos++ // '['
            val items = ArrayList<JsonValue>()
            skipWhitespace()
            if (peek() == ']') {
                pos++
                return Arr(items)
            }
            while (true) {
                skipWhitespace()
                items.add(value(depth))
                skipWhitespace()
                when (peek()) {
                    ',' -> pos++
                    ']' -> {
                        pos++
                        return Arr(items)
                    }
                    else -> fail("缺少 ',' 或 ']'")
                }
            }
        }

        private fun string(): String {
            pos++ // opening quote
            val out = StringBuilder()
            var start = pos
            while (true) {
                if (pos >= text.length) fail("字符串未结束")
                val c = text[pos]
                when {
                    c == '"' -> {
                        out.append(text, start, pos)
                        pos++
                        return out.toString()
                    }
                    c == '\\' -> {
                        out.append(text, start, pos)
                        pos++
                        if (pos >= text.length) fail("字符串未结束")
                        when (text[pos]) {
                            '"' -> out.append('"')
                            '\\' -> out.append('\\')
                            '/' -> out.append('/')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                if (pos + 4 >= text.length) fail("\\u 转义不完整")
                                var code = 0
                                for (i in 1..4) {
                                    val digit = hexDigit(text[pos + i])
                                    if (digit < 0) fail("\\u 转义不是十六进制")
                                    code = code * 16 + digit
                                }
                                out.append(code.toChar())
                                pos += 4
                            }
                            else -> fail("无效的转义 '\\${text[pos]}'")
                        }
                        pos++
                        start = pos
                    }
                    c < ' ' -> fail("字符串中有未转义的控制字符")
                    else -> pos++
                }
            }
        }

        private fun number(): JsonValue {
            val start = pos
            if (peek() == '-') pos++
            when (peek()) {
                '0' -> pos++
                in '1'..'9' -> while (peek() in '0'..'9') pos++
                else -> fail("无效的数字")
            }
            var whole = true
            if (peek() == '.') {
                whole = false
                pos++
                if (peek() !in '0'..'9') fail("小数点后缺少数字")
                while (peek() in '0'..'9') pos++
            }
            if (peek() == 'e' || peek() == 'E') {
                whole = false
                pos++
                if (peek() == '+' || peek() == '-') pos++
                if (peek() !in '0'..'9') fail("指数缺少数字")
                while (peek() in '0'..'9') pos++
            }
            val lexeme = text.substring(start, pos)
            if (whole) lexeme.toLongOrNull()?.let { return Num(it) }
            val d = lexeme.toDouble()
            if (d.isInfinite()) {
                pos = start
                fail("数字超出范围")
            }
            return Num(d)
        }

        private fun literal(word: String, result: JsonValue): JsonValue {
            if (!text.startsWith(word, pos)) fail("无法识别的字面量")
            pos += word.length
            return result
        }

        private fun peek(): Char = if (pos < text.length) text[pos] else END

        private fun skipWhitespace() {
            while (pos < text.length) {
                when (text[pos]) {
                    ' ', '\t', '\n', '\r' -> pos++
                    else -> return
                }
            }
        }

        private fun fail(reason: String): Nothing =
            throw ParseException("JSON 解析失败（位置 $pos）：$reason", pos)
    }

    companion object {
        // Containers nested deeper than this are rejected, so hostile input cannot exhaust the
        // stack.
        private const val MAX_DEPTH = 1000
        private const val END = '\u0000'
        private const val TWO_POW_63 = 9.223372036854775808E18
        private const val LONG_MIN_AS_DOUBLE = -9.223372036854775808E18

        // ── Builders ──

        fun str(value: String): JsonValue = Str(value)

        fun int(value: Int): JsonValue = Num(value.toLong())

        fun int(value: Long): JsonValue = Num(value)

        fun double(value: Double): JsonValue = Num(value)

        fun bool(value: Boolean): JsonValue = Bool(value)

        /** Copies [items], so later changes to a mutable source list are not seen. */
        fun arr(items: List<JsonValue>): JsonValue = Arr(items.toList())

        /** Copies [entries] keeping their order, so later changes to a mutable map are not seen. */
        fun obj(entries: Map<String, JsonValue>): JsonValue = Obj(LinkedHashMap(entries))

        // ── Parsers ──

        /**
         * Parses exactly one JSON value, optionally surrounded by whitespace.
         *
         * @throws ParseException on any syntax error, trailing content, a number too large for a
         * double, or nesting deeper than 1000 levels.
         */
        fun parse(text: String): JsonValue = Parser(text, rejectDuplicateKeys = false).document()

        /**
         * Like [parse] but returns null instead of throwing; a leading byte-order mark is ignored.
         * Repeated keys keep the last value.
         */
        fun parseLenient(text: String): JsonValue? =
            try {
                Parser(text.removePrefix("\uFEFF"), rejectDuplicateKeys = false).document()
            } catch (_: IllegalArgumentException) {
                null
            }

        /**
         * Strict parse for backup and draft files. Repeated keys are rejected too, since they make
         * the content ambiguous.
         *
         * @throws IllegalStateException when the text is not valid JSON.
         */
        fun parseBackup(text: String): JsonValue =
            try {
                Parser(text, rejectDuplicateKeys = true).document()
            } catch (e: ParseException) {
                throw IllegalStateException("备份内容损坏", e)
            }

        // ── Helpers ──

        private fun isWhole(value: Double): Boolean =
            !value.isNaN() && !value.isInfinite() && value % 1.0 == 0.0

        private fun hexDigit(c: Char): Int = when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 10
            in 'A'..'F' -> c - 'A' + 10
            else -> -1
        }

        private const val HEX = "0123456789abcdef"

        /** Writes [s] as a JSON string literal, escaping quotes, backslashes, control characters and unpaired surrogates. */
        private fun quote(s: String, out: StringBuilder) {
            out.append('"')
            var i = 0
            while (i < s.length) {
                val c = s[i]
                when {
                    c == '"' -> out.append("\\\"")
                    c == '\\' -> out.append("\\\\")
                    c == '\n' -> out.append("\\n")
                    c == '\r' -> out.append("\\r")
                    c == '\t' -> out.append("\\t")
                    c == '\b' -> out.append("\\b")
                    c == '\u000C' -> out.append("\\f")
                    c < ' ' -> unicodeEscape(c, out)
                    c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate() -> {
                        out.append(c).append(s[i + 1])
                        i++
                    }
                    c.isSurrogate() -> unicodeEscape(c, out)
                    else -> out.append(c)
                }
                i++
            }
            out.append('"')
        }

        private fun unicodeEscape(c: Char, out: StringBuilder) {
            val code = c.code
            out.append("\\u")
                .append(HEX[(code shr 12) and 0xF])
                .append(HEX[(code shr 8) and 0xF])
                .append(HEX[(code shr 4) and 0xF])
                .append(HEX[code and 0xF])
        }
    }
}
