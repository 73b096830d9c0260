/*
 * Lifts a matching event's numeric property into a CRDT tuple and reads it back as a difference,
 * with non-negative and negative values kept in separate slots. An event matches only when its
 * name equals eventIdentifier and filter accepts it. Otherwise, or when the property is absent or
 * not numeric, lift returns null.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject
import com.welredor.queryengine.state.CRDTState
import com.welredor.queryengine.state.ExtendedAlgebra
import com.welredor.queryengine.state.Num
import com.welredor.queryengine.state.PrimitiveCommands
import com.welredor.queryengine.state.PrimitiveOperation
import com.welredor.queryengine.state.StatePayload

internal class EventPropertyDelta(
  private val queries: Queries<Any>,
  private val eventIdentifier: String,
  private val filter: (PropertyObject<Any>) -> Boolean,
  private val property: List<String>,
  private val e: Double,
) : QueryDelta<Any?, Any> {

  override fun lift(evt: PropertyObject<Any>, eff: QueryEffect): CRDTState? {
    return if (
      eventIdentifier == queries.asString(evt.getProperty(queries.namePath)) &&
      filter(evt)
    ) {
      evt.getProperty(property)?.let {
        queries.asNumber(it)?.toDouble()?.let { value ->
          if (value < 0) {
            CRDTState(
              PrimitiveCommands(listOf(PrimitiveOperation.Add(2))),
              StatePayload.Tuple(listOf(ExtendedAlgebra.Null, ExtendedAlgebra.Value(Num.NFloat(-value))))
            )
          } else {
            CRDTState(
              PrimitiveCommands(listOf(PrimitiveOperation.Add(2))),
              StatePayload.Tuple(listOf(ExtendedAlgebra.Value(Num.NFloat(value))))
            )
          }
        }
      }
    } else {
      null
    }
  }

  /**
   * Subtracts the pair's second number from its first; a null state or no pair yields e.
   */
  override fun interpret(s: CRDTState?, eff: QueryEffect): Any =
    s?.asPair()?.let { (x, y) -> x.number.toDouble() - y.number.toDouble() } ?: e
}
