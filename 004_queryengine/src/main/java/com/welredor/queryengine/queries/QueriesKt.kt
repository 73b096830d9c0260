/*
 * Extension helpers that combine query results as booleans or numbers, and that read CRDT state
 * payloads as tuples or string groups. The tuple readers go through asTuple, unwrap each element
 * with ExtendedAlgebra.value() and use a 0.0 float for any missing number.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.state.CRDTGroup
import com.welredor.queryengine.state.CRDTState
import com.welredor.queryengine.state.ExtendedAlgebra
import com.welredor.queryengine.state.Num
import com.welredor.queryengine.state.StatePayload

infix fun QueryResultType.and(r: QueryResultType): QueryResultType = QueryResultType(asBoolean() && r.asBoolean())

infix fun QueryResultType.or(r: QueryResultType): QueryResultType = QueryResultType(asBoolean() || r.asBoolean())

/**
 * Both operands are truncated to Long before adding, so 1.7 plus 2.6 gives 3, not 4.3.
 */
operator fun QueryResultType.plus(r: QueryResultType): Number = asNumber().toLong() + r.asNumber().toLong()

fun QueryResultType.equals(r: QueryResultType): Boolean = asNumber().toLong() == r.asNumber().toLong()

operator fun QueryResultType.compareTo(r: QueryResultType): Int {
    // This comparison uses doubles and keeps fractions, unlike plus: 1.2 against 1.9 gives -1.
    val c = asNumber().toDouble() - r.asNumber().toDouble()
    return if (c < 0.0) -1 else if (c > 0.0) 1 else 0
}

/**
 * Only Number and Boolean are accepted, and anything else throws IllegalArgumentException.
 */
fun Any.asQueryResultType(): QueryResultType =
    when (this) {
        is Number -> QueryResultType(this)
        is Boolean -> QueryResultType(this)
        else -> throw IllegalArgumentException("Cannot coerce to QueryResultType: $this")
    }

fun CRDTState.asSingletonTuple(): Num? {
    val t = asTuple()?.value
    // This returns null unless the tuple has exactly one element. The element must be an
    // ExtendedAlgebra whose value is a Num or null, or the cast throws.
    return if (t != null && t.size == 1) (t[0] as ExtendedAlgebra).value() as Num?
    else null
}

internal fun CRDTState.asPair(): Pair<Num, Num>? {
    val t = asTuple()?.value
    // With two elements both are read, and with one the second defaults to NFloat(0.0). Any other
    // size, or a non-tuple payload, gives null. Null element values also become 0.0.
    return when (t?.size) {
        2 -> asPairOrZero((t[0] as ExtendedAlgebra).value() as Num?) to asPairOrZero((t[1] as ExtendedAlgebra).value() as Num?)
        1 -> asPairOrZero((t[0] as ExtendedAlgebra).value() as Num?) to Num.NFloat(0.0)
        else -> null
    }
}

private fun CRDTState.asTuple(): StatePayload.Tuple? =
    state.value()?.payload?.asTuple()

internal fun StatePayload.asTuple(): StatePayload.Tuple? =
    this as? StatePayload.Tuple

/**
 * This gives null when the payload is not a StringGroup or its group is not Unbounded.
 */
internal fun CRDTState.asStringGroup(): Map<String, CRDTState>? =
    (state.value()?.payload as? StatePayload.StringGroup)?.value?.let { it as? CRDTGroup.Unbounded }?.value

private fun asPairOrZero(num: Num?): Num =
    num ?: Num.NFloat(0.0)
