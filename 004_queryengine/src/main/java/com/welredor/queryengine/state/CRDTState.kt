/*
 * Wraps a StateNode in ExtendedAlgebra, so a state is either Null or a Value holding optional
 * primitive commands plus a payload. The secondary constructors build that nesting from a node, a
 * payload or a map of string-keyed child states. The group accessors read the payload back as one
 * CRDTGroup kind and yield null on a kind mismatch or a Null state. Command edits build a new
 * state through state.map instead of changing this one.
 */
package com.welredor.queryengine.state

import kotlinx.serialization.Serializable

@Serializable(with = CRDTStateSerializer::class)
data class CRDTState(val state: ExtendedAlgebra<StateNode>) {
    constructor(node: StateNode) : this(ExtendedAlgebra.Value(node))

    internal constructor(cmds: PrimitiveCommands?, payload: StatePayload) : this(StateNode(cmds, payload))
    constructor(payload: StatePayload) : this(StateNode(null, payload))
    constructor(stringMap: Map<String, CRDTState>) : this(StatePayload.StringGroup(stringMap))

    val isNull: Boolean
        get() = state is ExtendedAlgebra.Null

    /**
     * A Null state counts as not empty, so isNullOrEmpty is the check that covers both cases.
     */
    val isEmpty: Boolean
        get() = state.value()?.isEmpty() ?: false

    val isNullOrEmpty: Boolean
        get() = isNull || isEmpty

    fun clean(): CRDTState = CRDTState(state.map { it.clean() })

    /**
     * String groups are tried before number groups; K is erased at runtime, so the cast checks
     * only the Unbounded kind and not the key type.
     */
    fun <K> asUnboundedGroup(): CRDTGroup.Unbounded<K>? =
        (state.value()?.payload as? StatePayload.StringGroup)?.value as? CRDTGroup.Unbounded<K>
            ?: (state.value()?.payload as? StatePayload.NumberGroup)?.value as? CRDTGroup.Unbounded<K>

    fun <K : Comparable<K>> asCountLimitedGroup(): CRDTGroup.CountLimit<K>? =
        (state.value()?.payload as? StatePayload.StateGroupPayload<*>)?.value as? CRDTGroup.CountLimit<K>

    fun <K : Comparable<K>> asUniqueLimitedGroup(): CRDTGroup.UniqueLimit<K>? =
        (state.value()?.payload as? StatePayload.StateGroupPayload<*>)?.value as? CRDTGroup.UniqueLimit<K>

    fun <K : Comparable<K>> asWindowedGroup(): CRDTGroup.Windowed<K>? =
        (state.value()?.payload as? StatePayload.StateGroupPayload<*>)?.value as? CRDTGroup.Windowed<K>

    fun dropPrimitiveCommands(): CRDTState = this.withPrimitiveCommands(null)

    fun withPrimitiveCommands(cmds: PrimitiveCommands?): CRDTState =
        CRDTState(state.map { StateNode(cmds, it.payload) })

    companion object {
        val Null: CRDTState = CRDTState(ExtendedAlgebra.Null)

        // Builds a one-element integer tuple tagged with a single operation; for example, value 5
        // gives Tuple([Value(NInt(5))]).
        fun SingletonTupleState(operation: PrimitiveOperation, value: Long): CRDTState =
            CRDTState(
                cmds = PrimitiveCommands(listOf(operation)),
                payload = StatePayload.Tuple(listOf(ExtendedAlgebra.Value(Num.NInt(value))))
            )

        fun SingletonTupleStateWithDouble(operation: PrimitiveOperation, value: Double): CRDTState =
            CRDTState(
                cmds = PrimitiveCommands(listOf(operation)),
                payload = StatePayload.Tuple(listOf(ExtendedAlgebra.Value(Num.NFloat(value))))
            )
    }
}
