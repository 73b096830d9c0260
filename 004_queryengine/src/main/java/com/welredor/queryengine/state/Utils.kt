/*
 * Provides a lexicographic comparator for lists and a null-tolerant maximum of two comparables.
 */
package com.welredor.queryengine.state

fun <A> listComparator(elComp: Comparator<A>): Comparator<List<A>> {
  // At the first unequal pair that result wins; otherwise the shorter list sorts first, so [1,2]
  // precedes [1,2,0].
  tailrec fun loop(aa: List<A>, bb: List<A>): Int =
    when {
      aa.isEmpty() -> if (bb.isEmpty()) 0 else -1
      bb.isEmpty() -> 1
      else -> {
        val n = elComp.compare(aa.first(), bb.first())
        if (n != 0) n else loop(aa.drop(1), bb.drop(1))
      }
    }
  return Comparator { aa, bb ->
    if (aa === bb) 0 else loop(aa, bb)
  }
}

fun <K : Comparable<K>> getMax(k0: K?, k1: K?) =
  k0?.let { kk0 -> k1?.let { kk1 -> maxOf(kk0, kk1) } ?: kk0 } ?: k1
