/*
 * Checks ArraySchema.cast on string arguments: an array inside a json code fence reads as the
 * plain array, and `[{"a":[1,2` comes back closed as `[{"a":[1,2]}]`. Also checks that
 * NumberSchema's minimum and maximum appear in its JSON schema.
 */
package com.obrivex.android.core

import org.junit.Assert.assertEquals
import org.junit.Test

/** Tool arguments as models send them, cast and described by the schemas. */
class SchemaCastTest {
    private val strings = ArraySchema(items = StringSchema())

    @Test
    fun aFencedArrayIsReadAsTheArray() {
        assertEquals(JsonValue.parse("""["a","b"]"""), strings.cast(JsonValue.str("```json\n[\"a\",\"b\"]\n```")))
    }

    @Test
    fun anArrayCutInsideANestedArrayIsRepaired() {
        val cast = ArraySchema(items = RawJsonSchema(JsonValue.obj(emptyMap()))).cast(JsonValue.str("""[{"a":[1,2"""))
        assertEquals(JsonValue.parse("""[{"a":[1,2]}]"""), cast)
    }

    @Test
    fun numberBoundsReachTheSchema() {
        val schema = NumberSchema("s", minimum = 1.0, maximum = 9.0).jsonSchema()
        assertEquals(listOf(1.0, 9.0), listOf(schema["minimum"]?.doubleValue, schema["maximum"]?.doubleValue))
    }
}
