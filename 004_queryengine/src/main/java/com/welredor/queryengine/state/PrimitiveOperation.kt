/*
 * Represents add, multiply, max and min operations as immutable values that each hold an integer
 * n, with Op naming the four kinds.
 */
package com.welredor.queryengine.state

sealed interface PrimitiveOperation {
  enum class Op {
    ADD,
    MUL,
    MAX,
    MIN,
  }

  val n: Int

  fun withValue(v: Int): PrimitiveOperation

  /**
   * Only Add and Mul implement this; bound may be null, and withValue keeps it unchanged.
   */
  sealed interface Bounded : PrimitiveOperation {
    val bound: Num?
  }

  data class Add(override val n: Int = 1, override val bound: Num? = null) : Bounded {
    override fun withValue(v: Int) = copy(n = v)
  }

  data class Mul(override val n: Int = 1, override val bound: Num? = null) : Bounded {
    override fun withValue(v: Int) = copy(n = v)
  }

  data class Max(override val n: Int = 1) : PrimitiveOperation {
    override fun withValue(v: Int) = copy(n = v)
  }

  data class Min(override val n: Int = 1) : PrimitiveOperation {
    override fun withValue(v: Int) = copy(n = v)
  }
}
