/*
 * Builds a delta from two functions: lift forwards to liftFn and interpret to interpretFn.
 * interpretFn also accepts a null effect, but this class always passes one.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject
import com.welredor.queryengine.state.CRDTState

internal class SimpleQueryDelta(
    private val liftFn: (PropertyObject<Any>, QueryEffect) -> CRDTState?,
    private val interpretFn: (CRDTState?, QueryEffect?) -> Any?
) : QueryDelta<Any?, Any> {

    override fun lift(evt: PropertyObject<Any>, eff: QueryEffect) = liftFn(evt, eff)

    override fun interpret(s: CRDTState?, eff: QueryEffect) = interpretFn(s, eff)

}
