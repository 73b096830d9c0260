package com.welredor.queryengine.state

import com.welredor.queryengine.state.Combination.Append
import com.welredor.queryengine.state.Combination.Delta
import com.welredor.queryengine.state.Combination.Join
import com.welredor.queryengine.state.ExtendedAlgebra.Companion.flatMap2
import com.welredor.queryengine.state.ExtendedAlgebra.Error
import com.welredor.queryengine.state.ExtendedAlgebra.Null
import com.welredor.queryengine.state.ExtendedAlgebra.Value
import com.welredor.queryengine.state.StatePayload.NumberGroup
import com.welredor.queryengine.state.StatePayload.StringGroup
import com.welredor.queryengine.state.StatePayload.Tuple
import kotlin.math.max

/**
 * @see Munger
 */
internal object MungerImpl: Munger {

  /**
   * @see Munger.append
   */
  override fun append(a: CRDTState, b: CRDTState): CRDTState = combineImpl(
    Append,
    a,
    b
  ) { aa, bb -> combineNodes(Append, Value(aa), Value(bb), null) }


  /**
   * @see Munger.join
   */
  override fun join(a: CRDTState, b: CRDTState): CRDTState = combineImpl(
    Join,
    a,
    b
  ) { aa, bb -> combineNodes(Join, Value(aa), Value(bb), null) }


  /**
   * @see Munger.delta
   */
  override fun delta(a: CRDTState, b: CRDTState): CRDTState = combineImpl(
    Delta,
    a,
    b
  ) { aa, bb -> combineNodes(Delta, Value(aa), Value(bb), null) }


  /**
   * combines the two states with the given node combining function, a null result becomes [Null]
   */
  private fun combineImpl(
    c: Combination,
    a: CRDTState,
    b: CRDTState,
    combine: (StateNode, StateNode) -> ExtendedAlgebra<StateNode>?
  ) = CRDTState(
    flatMap2(c, a.state, b.state) { aa, bb ->
      combine(aa, bb) ?: Null
    }
  )

  /**
   * combine nodes recursively down
   *
   * @param combination the combination to apply
   * @param nodeA a state node
   * @param nodeB a state node
   * @param cmds a set of commands used when the nodes carry none
   */
  private fun combineNodes(
    combination: Combination,
    nodeA: ExtendedAlgebra<StateNode>,
    nodeB: ExtendedAlgebra<StateNode>,
    cmds: List<PrimitiveOperation>?
  ): ExtendedAlgebra<StateNode>? = flatMap2(
    combination,
    nodeA,
    nodeB
  ) { na, nb ->
    if (allCommandsCompatible(na.commands?.commands, nb.commands?.commands)) {
      // Compatibility guarantees both lists are null or both have equal length, so the merge is
      // null only when both nodes carry no commands; then the inherited cmds drive the payload but
      // the node keeps null.
      val cs = mergeCommands(na.commands?.commands, nb.commands?.commands)
      combinePayloads(combination, cs ?: cmds, na.payload, nb.payload).map { StateNode(cs?.let(::PrimitiveCommands), it) }
    }
    else Error("Non matching primitive strings")
  }.let { e ->
    if (e.isNullState()) null
    else e.clean()
  }

  /**
   * combines command sets pairwise, keeping the first command when both are equal or the first is bounded,
   * otherwise the second one.
   *
   * @param csa an optional list of commands
   * @param csb an optional list of commands
   * @return combined command set
   */
  private fun mergeCommands(
    csa: List<PrimitiveOperation>?,
    csb: List<PrimitiveOperation>?
  ): List<PrimitiveOperation>? = if (csa == null || csb == null) null
  else csa.zip(csb).map { (a, b) ->
    if (a == b || (a is PrimitiveOperation.Bounded && a.bound != null)) a else b
  }

  /**
   * ensures if the commands list is built from the same primitive commands and bounds
   *
   * @param csa an optional list of commands
   * @param csb an optional list of commands
   * @return bool
   */
  private fun allCommandsCompatible(
    csa: List<PrimitiveOperation>?,
    csb: List<PrimitiveOperation>?
  ): Boolean = when {
    // Both absent counts as compatible; only one present does not.
    csa == null && csb == null -> true
    csa == null || csb == null -> false
    // Lengths must match because zip would silently ignore the surplus commands.
    csa.count() != csb.count() -> false
    else -> csa.zip(csb).all { (a, b) ->
      a == b || (a is PrimitiveOperation.Bounded && b is PrimitiveOperation.Bounded
        && a::class == b::class && (a.bound == null || b.bound == null))
    }
  }

  /**
   * cleans the state node to reduce the size of the tree.
   *
   * isNullState should have already been checked
   *
   * @return [Null] for an empty tuple without commands, otherwise the cleaned state node.
   */
  private fun ExtendedAlgebra<StateNode>.clean(): ExtendedAlgebra<StateNode> {
    val payload = this.value()?.payload
    // An empty tuple only survives when it carries commands.
    if (payload is StatePayload.Tuple && payload.isEmpty() && this.value()?.commands == null) {
      return Null
    }
    // Otherwise cleaning is delegated to the node's own clean.
    return this.map { it.clean() }
  }

  /**
   * checks if a state node is a null state, i.e. represents Null in the state tree
   *
   * @return bool
   */
  private fun ExtendedAlgebra<StateNode>.isNullState(): Boolean = when {
    // A node with an empty payload also counts as null, so combineNodes turns it into a plain null
    // result instead of keeping an empty node.
    this == Null -> true
    this.value()?.payload?.isEmpty() ?: false -> true
    else -> false
  }

  /**
   * turns the map into a list of pairs sorted by key
   */
  private fun <K, V> Map<K, V>.toListAndSort(): List<Pair<K, V>> where K : Comparable<K> {
    // mergeLists needs both inputs sorted ascending by key.
    val array = ArrayList<Pair<K, V>>(this.size)
    this.forEach { k, v -> array.add(Pair(k, v)) }
    array.sortBy { it.first }
    return array
  }

  /**
   * combines two groups of the same kind, merging their maps with [fn]
   *
   * @param grpB the other group
   * @param fn function to combine the two values in the groups
   * @return the combined group
   */
  private fun <K> CRDTGroup<K>.combineGroups(
    grpB: CRDTGroup<K>,
    fn: (CRDTState?, CRDTState?) -> CRDTState?
  ): ExtendedAlgebra<CRDTGroup<K>> where K : Comparable<K> {
    val grpA = this
    return when {
      grpA is CRDTGroup.Unbounded && grpB is CRDTGroup.Unbounded -> {
        val m = combineGroupsMergeMaps(fn, grpA.value, grpB.value)
        ExtendedAlgebra.create(m?.toUnboundedGroup())
      }
      grpA is CRDTGroup.Windowed && grpB is CRDTGroup.Windowed -> {
        val m = combineGroupsMergeMaps(fn, grpA.group, grpB.group)
        // The merged windowed group takes getMax of both keys.
        ExtendedAlgebra.create(m?.toWindowedGroup(getMax(grpA.key, grpB.key)))
      }
      // Count limited groups with different n cannot be merged and give an Error; an empty merge
      // gives Null.
      grpA is CRDTGroup.CountLimit && grpB is CRDTGroup.CountLimit ->
        if (grpA.n == grpB.n) {
          val m = combineGroupsMergeMaps(fn, grpA.group, grpB.group)
          if (m != null && m.isNotEmpty()) {
            ExtendedAlgebra.create(m.toCountLimitGroup(grpA.n, getMax(grpA.limit, grpB.limit)))
          }
          else Null
        }
        else Error("non matching counts")
      grpA is CRDTGroup.UniqueLimit && grpB is CRDTGroup.UniqueLimit ->
        if (grpA.n == grpB.n) {
          val m = combineGroupsMergeMaps(fn, grpA.group, grpB.group)
          if (m != null && m.isNotEmpty()) {
            ExtendedAlgebra.create(m.toUniqueLimitGroup(grpA.n, getMax(grpA.limit, grpB.limit)))
          }
          else Null
        }
        else Error("non matching counts")
      else -> Error("non matching group types")
    }
  }

  /**
   * applies the operations in turn to the matching slices of both tuples.
   *
   * Without operations left, the rest of the tuples is combined with a Max operation.
   *
   * @param combination the combination to apply
   * @param rOps the remaining operations
   * @param rTupA the remaining entries of tuple A
   * @param rTupB the remaining entries of tuple B
   * @return the combined entries
   */
  private fun combineTuplesRecurse(
    combination: Combination,
    rOps: List<PrimitiveOperation>,
    rTupA: List<ExtendedAlgebra<Num>>,
    rTupB: List<ExtendedAlgebra<Num>>
  ): List<ExtendedAlgebra<Num>> {

    return when (val op = rOps.firstOrNull()) {
      // Entries beyond the last operation, or whole tuples when there are no commands, are
      // combined with Max.
      null -> combination.operation(
        PrimitiveOperation.Max(),
        rTupA,
        rTupB
      )
      else -> {
        // Each operation consumes op.n entries from both tuples, padding the shorter side with
        // Null. Example: op n=2, A=[a0,a1,a2], B=[b0] gives [a0,a1] vs [b0,Null], and then [a2] vs
        // [] goes on to the next operation.
        val as0 = combineTuplesPartition(op.n, rTupA)
        val bs0 = combineTuplesPartition(op.n, rTupB)

        val ls = combination.operation(op, as0.first, bs0.first).toMutableList()

        ls +=
          combineTuplesRecurse(
            combination,
            rOps.drop(1),
            as0.second,
            bs0.second
          )
        ls

      }
    }
  }

  /**
   * combines two tuples using the given operations.
   *
   * @param combination the combination to apply
   * @param ops the operations for the tuple entries
   * @param tupA a tuple
   * @param tupB a tuple
   * @return the combined tuple without trailing Nulls
   */
  private fun combineTuples(
    combination: Combination,
    ops: List<PrimitiveOperation>,
    tupA: List<ExtendedAlgebra<Num>>,
    tupB: List<ExtendedAlgebra<Num>>
  ): List<ExtendedAlgebra<Num>> {
    // Padding Nulls at the end are dropped, so [x, Null, Null] becomes [x] and combining never
    // lengthens a tuple by padding alone.
    return combineTuplesRecurse(
      combination,
      ops,
      tupA,
      tupB
    ).dropLastWhile { it is Null }
  }

  /**
   * conditionally recurses into potentially further state nodes
   *
   * @param cmds an optional list of commands
   * @param a a possibly null [StateNode]
   * @param b a possibly null [StateNode]
   * @return combined node
   */
  private fun combineNodesMaybeRecurse(
    combination: Combination,
    cmds: List<PrimitiveOperation>?,
    a: ExtendedAlgebra<StateNode>?,
    b: ExtendedAlgebra<StateNode>?
  ): ExtendedAlgebra<StateNode>? = combination.maybeTraverse(a, b) { aa, bb ->
    combineNodes(combination, aa, bb, cmds)
  }

  /**
   * combines all payloads recursively partitioning Tuples correctly.
   *
   * This function applies a lot of logic and delegates back to [combineNodes]
   * This is required because of the nested nature of nodes within nodes within groups.
   *
   * @param commands a set of commands
   * @param payloadA a set of payloads
   * @param payloadB a set of payloads
   * @return the combined payloads
   */
  private fun combinePayloads(
    combination: Combination,
    commands: List<PrimitiveOperation>?,
    payloadA: StatePayload,
    payloadB: StatePayload
  ): ExtendedAlgebra<StatePayload> = when {
    // Group values are state trees themselves, so each pair of entries goes back through
    // combineNodes with the same commands as fallback.
    payloadA is StringGroup && payloadB is StringGroup -> payloadA.value.combineGroups(payloadB.value) { a, b ->
      combineNodesMaybeRecurse(combination, commands, a?.state, b?.state)?.let { CRDTState(it) }
    }.map { StringGroup(it.trim()) }
    payloadA is NumberGroup && payloadB is NumberGroup -> payloadA.value.combineGroups(payloadB.value) { a, b ->
      combineNodesMaybeRecurse(combination, commands, a?.state, b?.state)?.let { CRDTState(it) }
    }.map { NumberGroup(it.trim()) }
    payloadA is Tuple && payloadB is Tuple ->
      Value(
        Tuple(
          combineTuples(
            combination,
            commands ?: listOf(),
            payloadA.value,
            payloadB.value
          )
        )
      )
    else -> Error("non matching payloads")
  }

  /**
   * merges two lists sorted by key, combining the values of equal keys with [fn]
   */
  private fun <K> mergeLists(
    fn: (CRDTState?, CRDTState?) -> CRDTState?,
    xs: List<Pair<K, CRDTState>>,
    ys: List<Pair<K, CRDTState>>
  ): List<Pair<K, CRDTState?>> where K : Comparable<K> = when {
    xs.isEmpty() -> ys.map { (k, v) -> Pair(k, fn(null, v)) }
    ys.isEmpty() -> xs.map { (k, v) -> Pair(k, fn(v, null)) }
    else -> {

      val (xfk, xfv) = xs.first()
      val (yfk, yfv) = ys.first()

      when {
        // Output is built by appending each pair after the merged rest, so it comes out in
        // descending key order; callers turn it into a map, so order does not matter. Equal keys
        // meet only because both inputs are sorted ascending.
        xfk < yfk -> mergeLists(fn, xs.drop(1), ys) + Pair(xfk, fn(xfv, null))
        xfk > yfk -> mergeLists(fn, xs, ys.drop(1)) + Pair(yfk, fn(null, yfv))
        else -> mergeLists(fn, xs.drop(1), ys.drop(1)) + Pair(yfk, fn(xfv, yfv))
      }
    }
  }

  /**
   * merges the two maps together
   *
   * @param fn function to combine the two values in the maps
   * @param mapA map A
   * @param mapB map B
   * @return an optional combined map, null when it is empty
   */
  private fun <K> combineGroupsMergeMaps(
    fn: (CRDTState?, CRDTState?) -> CRDTState?,
    mapA: Map<K, CRDTState>,
    mapB: Map<K, CRDTState>
  ): Map<K, CRDTState>? where K : Comparable<K> {
    val m = mergeLists(
      fn,
      mapA.toListAndSort(),
      mapB.toListAndSort()
    )
    // Keys whose combined value came back null are removed from the group.
    return m
      .mapNotNull { (k, v) -> v?.let { k to it } }
      .toMutableList()
      .toMap(HashMap())
      .also {
        // Returns from combineGroupsMergeMaps itself, so an empty merge yields null instead of an
        // empty map.
        if (it.isEmpty()) return null
      }
  }

  /**
   * One shared empty list serves as the remainder whenever nothing is left.
   */
  private val emptyExtendedAlgebraNumList = listOf<ExtendedAlgebra<Num>>()

  /**
   * partition the tuple into the correct length or lengthen the tuple to allow the operation below to work
   */
  private fun combineTuplesPartition(
    n: Int,
    t: List<ExtendedAlgebra<Num>>
  ): Pair<List<ExtendedAlgebra<Num>>, List<ExtendedAlgebra<Num>>> {
    val tSize = t.size
    // Clamped to zero so the size is never negative; it is only used when the tuple is longer than
    // n.
    val lsBSize: Int = max(0, tSize - n)

    return when {
      // Exactly n entries: the whole list is the slice and nothing remains.
      tSize == n -> Pair(t, emptyExtendedAlgebraNumList)
      // Fewer than n entries: padded with Null up to n. Example: n=3, [a] gives ([a,Null,Null],
      // []).
      tSize < n  -> Pair(
        ArrayList<ExtendedAlgebra<Num>>(n).also {
          it.addAll(t)
          repeat(n - tSize) { _ ->
            it.add(Null)
          }
        },
        emptyExtendedAlgebraNumList
      )
      else       -> Pair(
        ArrayList<ExtendedAlgebra<Num>>(n).also {
          repeat(n) { index ->
            it.add(t[index])
          }
        },
        ArrayList<ExtendedAlgebra<Num>>(lsBSize).also {
          repeat(lsBSize) { index ->
            it.add(t[n + index])
          }
        }
      )
    }
  }
}
