/*
 * Checks EventProperties' rules: names and value types are validated, nulls are dropped, a
 * repeated name keeps its last value, and toFlattenedMap renders dates and nested properties.
 */
package com.welredor.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.Date

class EventPropertiesTest {

    @Test
    fun namesAndTypesAreCheckedNullsDroppedAndDatesAndNestedPropertiesFlattened() {
        assertThrows(IllegalArgumentException::class.java) { EventProperties.Builder().with("with space", 1) }
        assertThrows(IllegalArgumentException::class.java) { EventProperties.from("" to 1) }
        assertThrows(IllegalArgumentException::class.java) { EventProperties.from("ok" to Any()) }
        // A null value is dropped before its name is checked.
        assertEquals(EventProperties.from(), EventProperties.from("not valid!" to null))
        // A repeated name keeps its last value and the null entry is dropped, so both sides hold
        // only a=2.
        assertEquals(EventProperties.from("a" to 2), EventProperties.from("a" to 1, "a" to 2, "b" to null))

        val nested = EventProperties.Builder().with("inner", EventProperties.from("x" to 1)).with("when", Date(0)).build()
        // Date(0) comes out as a UTC ISO-8601 string with milliseconds. The nested properties
        // become a plain map.
        assertEquals(mapOf("inner" to mapOf("x" to 1), "when" to "1970-01-01T00:00:00.000Z"), nested.toFlattenedMap())
    }
}
