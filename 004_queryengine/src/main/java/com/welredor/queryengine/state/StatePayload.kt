/*
 * Wraps query state either as a group of CRDT states keyed by strings or Num values, or as a flat
 * tuple of numbers. Group payloads pass emptiness checks, cleaning and mapping to their CRDTGroup
 * and rewrap the result through withValue, so each of these returns a new payload of the same
 * kind.
 */
package com.welredor.queryengine.state

sealed interface StatePayload {
  fun isEmpty(): Boolean

  fun clean(): StatePayload

  sealed interface StateGroupPayload<K : Any> : StatePayload {
    fun withValue(v: CRDTGroup<K>): StateGroupPayload<K>

    val value: CRDTGroup<K>

    override fun clean() = withValue(value.clean())

    fun map(f: (CRDTState) -> CRDTState) = withValue(value.map(f))

    fun collect(f: (CRDTState) -> CRDTState): StatePayload = withValue(value.collect(f))
  }

  data class StringGroup(override val value: CRDTGroup<String>) : StateGroupPayload<String> {
    constructor(m: Map<String, CRDTState>) : this(CRDTGroup.Unbounded(m))

    override fun isEmpty() = value.isEmpty()

    override fun withValue(v: CRDTGroup<String>) = copy(value = v)
  }

  data class NumberGroup(override val value: CRDTGroup<Num>) : StateGroupPayload<Num> {
    constructor(m: Map<Num, CRDTState>) : this(CRDTGroup.Unbounded(m))

    override fun isEmpty() = value.isEmpty()

    override fun withValue(v: CRDTGroup<Num>) = copy(value = v)
  }

  data class Tuple(val value: List<ExtendedAlgebra<Num>>) : StatePayload {
    override fun isEmpty() = value.isEmpty()

    /**
     * Tuple cleaning returns the same instance, since it holds no group to clean.
     */
    override fun clean() = this

    companion object {
      fun values(ls: List<Num>) = Tuple(ls.map { ExtendedAlgebra.Value(it) })
    }
  }
}
