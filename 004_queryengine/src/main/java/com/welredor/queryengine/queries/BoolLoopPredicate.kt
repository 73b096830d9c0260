/*
 * Wraps boolLoopRun over fs, with the given shortCircuit flag, as a predicate on a single value.
 */
package com.welredor.queryengine.queries

internal class BoolLoopPredicate(
  private val fs: List<(Any?) -> Any?>,
  private val shortCircuit: Boolean
) : (Any?) -> Boolean {

  override fun invoke(value: Any?): Boolean {
    return boolLoopRun(fs, shortCircuit, value)
  }
}
