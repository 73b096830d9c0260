/*
 * Tests CRDT states: compact serialisation and parsing back, Munger's append, join and delta on
 * counts, and how a UniqueLimit group trims. The count helper builds a tuple of an Add operation,
 * with an optional bound wrapped as Num.NInt, and the value n.
 */
package com.welredor.queryengine.state

import org.junit.Assert.assertEquals
import org.junit.Test

class StateRulesTest {

    private val munger = Munger()

    private fun count(n: Long, bound: Long? = null) = CRDTState.SingletonTupleState(
        PrimitiveOperation.Add(1, bound?.let { Num.NInt(it) }), n
    )

    @Test
    fun statesSerialiseCompactlyAndParseBack() {
        val group = CRDTState(mapOf("a" to count(2, bound = 5), "b" to CRDTState.Null))
        val windowed = CRDTState(StateNode(null, StatePayload.NumberGroup(CRDTGroup.Windowed(Num.NInt(3), mapOf(Num.NInt(4) to count(1))))))
        // The "b" entry holds Null and is left out of the output, and bound 5 shows as "b5p".
        assertEquals("""{"a":["b5p",2]}""", Serialize.toString(group))
        assertEquals("""["w",3,{"4":["p",1]}]""", Serialize.toString(windowed))
        for (state in listOf(count(7), count(2, bound = 5), windowed)) {
            assertEquals(state, Parse.fromStringOrThrow(Serialize.toString(state)))
        }
        // "[]" parses to Null, and "{" gives a failed result rather than throwing.
        assertEquals(CRDTState.Null, Parse.fromStringOrThrow("[]"))
        assertEquals(true, Parse.fromString("{").isFailure)
    }

    @Test
    fun appendAddsUpToTheBoundJoinKeepsTheLargerAndDeltaKeepsWhatIsNew() {
        // Append adds: 2 + 3 = 5.
        assertEquals(count(5), munger.append(count(2), count(3)))
        // 3 + 3 = 6 is capped at the bound 4.
        assertEquals(count(4, bound = 4), munger.append(count(3, bound = 4), count(3, bound = 4)))
        // Join keeps the larger value, 3.
        assertEquals(count(3), munger.join(count(2), count(3)))
        // 3 over 2 is new and is kept; equal states give Null.
        assertEquals(count(3), munger.delta(count(3), count(2)))
        assertEquals(CRDTState.Null, munger.delta(count(2), count(2)))
        // Commands that don't match can't be combined.
        assertEquals(
            ExtendedAlgebra.Error("Non matching primitive strings"),
            munger.append(count(1), CRDTState.SingletonTupleState(PrimitiveOperation.Max(), 1)).state
        )
    }

    @Test
    fun aUniqueLimitTrimsOnlyOnceItHoldsNUniqueKeys() {
        fun values(vararg keys: String) = CRDTState(keys.associateWith { CRDTState.Null })
        // Limit 3 with no current cut-off, holding keys 5 and 3.
        val group = CRDTGroup.UniqueLimit(3, null, mapOf(5L to values("a"), 3L to values("b")))
        // Two unique keys of three: nothing is cut, and an older entry still joins.
        val trimmed = group.trim() as CRDTGroup.UniqueLimit<Long>
        assertEquals(null, trimmed.limit)
        val older = trimmed.copy(group = trimmed.group + (1L to values("c"))).trim() as CRDTGroup.UniqueLimit<Long>
        assertEquals(setOf(5L, 3L, 1L), older.group.keys)
        // A fourth unique key moves the limit to where three were seen.
        val full = older.copy(group = older.group + (6L to values("d"))).trim() as CRDTGroup.UniqueLimit<Long>
        assertEquals(3L, full.limit)
        // Four unique keys exceed the limit, so the oldest key, 1, is dropped and the limit moves
        // to 3, the lowest key of the three kept.
        assertEquals(setOf(6L, 5L, 3L), full.group.keys)
    }
}
