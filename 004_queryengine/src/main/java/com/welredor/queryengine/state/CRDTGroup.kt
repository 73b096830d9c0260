/*
 * Holds keyed groups of CRDTState values in four immutable shapes, one per sealed variant. The map
 * and collect methods return copies with transformed values, and collect drops entries whose
 * transform yields null through the shared Map.collect helper. Windowed, CountLimit and
 * UniqueLimit carry an optional lower-bound key, and trim uses trimMap to discard entries below
 * it. Unbounded never trims, and it alone overrides clean.
 */
package com.welredor.queryengine.state

sealed interface CRDTGroup<K> {
    fun trim(): CRDTGroup<K>
    fun isEmpty(): Boolean
    fun map(f: (CRDTState) -> CRDTState): CRDTGroup<K>
    fun collect(f: (CRDTState) -> CRDTState?): CRDTGroup<K>
    fun clean(): CRDTGroup<K> = this

    // Applies f to every value, dropping entries for which f returns null.
    fun Map<K, CRDTState>.collect(f: (CRDTState) -> CRDTState?): Map<K, CRDTState> {
        // A capacity equal to size with load factor 1.0 lets the copy hold every entry without a
        // rehash.
        val mutableMap = HashMap<K, CRDTState>(size, 1.0f)
        forEach { k, v -> f(v)?.let { mutableMap[k] = it } }
        return mutableMap
    }

    // Keeps only the entries whose key is at or above the cutoff.
    fun <Key: Comparable<Key>, V> trimMap(cutoff: Key?, m: Map<Key, V>): Map<Key, V> =
        if (cutoff == null) {
            // A null cutoff returns the same map instance, not a copy.
            m
        } else {
            val result = HashMap<Key, V>(m.size, 1.0f)
            for ((k, v) in m) {
                if (k >= cutoff) result[k] = v
            }
            result
        }

    data class Unbounded<K>(val value: Map<K, CRDTState>) : CRDTGroup<K> {
        /**
         * Unbounded has no bound, so trimming leaves it unchanged.
         */
        override fun trim(): CRDTGroup<K> = this
        override fun isEmpty(): Boolean = value.isEmpty()
        override fun map(f: (CRDTState) -> CRDTState): CRDTGroup<K> =
            copy(value = value.mapValues { f(it.value) })
        override fun collect(f: (CRDTState) -> CRDTState?): Unbounded<K> =
            copy(value = value.collect(f))
        override fun clean(): CRDTGroup<K> =
            collect { if (it.isNull) null else it.clean() }
    }

    data class Windowed<K: Comparable<K>>(val key: K?, val group: Map<K, CRDTState>) : CRDTGroup<K> {
        override fun trim(): CRDTGroup<K> =
            if (key == null) this else copy(group = trimMap(key, group))
        /**
         * A set key counts as non-empty even when no entries remain.
         */
        override fun isEmpty(): Boolean = key == null && group.isEmpty()
        override fun map(f: (CRDTState) -> CRDTState): CRDTGroup<K> =
            copy(group = group.mapValues { f(it.value) })
        override fun collect(f: (CRDTState) -> CRDTState?): CRDTGroup<K> =
            copy(group = group.collect(f))
    }

    data class CountLimit<K: Comparable<K>>(val n: Int, val limit: K?, val group: Map<K, CRDTState>) : CRDTGroup<K> {
        // Keeps only the n highest keys, never lowering the existing limit; a negative n keeps the
        // -n lowest keys instead.
        override fun trim(): CRDTGroup<K> {
            // The limit is left untouched here, so with n = -2 the keys {1, 5, 9} become {1, 5}.
            if (n < 0) return copy(group = group.entries.sortedBy { it.key }.take(-n).associate { it.key to it.value })
            // For n = 2 and keys {1, 5, 9}, the sorted list is [1, 5, 9] and elementAt(1) gives 5.
            // With fewer than n entries the bound is null and only the existing limit applies.
            val newLowerBound =
                if (group.size >= n) {
                    group
                        .asSequence()
                        .map { it.key }
                        .sortedBy { it }
                        .elementAt(if (group.size >= n) group.size - n else 0)
                } else null
            // getMax combines the new bound with the previous limit into the cutoff that trimMap
            // applies.
            val newCutoff = getMax(newLowerBound, limit)
            return copy(limit = newCutoff, group = trimMap(newCutoff, group))
        }
        /**
         * A non-null limit keeps the group non-empty even after every entry has been trimmed.
         */
        override fun isEmpty(): Boolean = limit == null && group.isEmpty()
        override fun map(f: (CRDTState) -> CRDTState): CRDTGroup<K> =
            copy(group = group.mapValues { f(it.value) })
        override fun collect(f: (CRDTState) -> CRDTState?): CRDTGroup<K> =
            copy(group = group.collect(f))
    }

    data class UniqueLimit<K: Comparable<K>>(val n: Int, val limit: K?, val group: Map<K, CRDTState>) : CRDTGroup<K> {
        // Walks keys from highest to lowest until n unique inner keys are seen; that key becomes the
        // cutoff. With fewer than n unique inner keys the limit stays as it was.
        override fun trim(): CRDTGroup<K> {
            val ls = group.toList().sortedByDescending { it.first }
            var newLowerBound: K? = ls.firstOrNull()?.first
            val seenKeys = mutableSetOf<Any?>()
            for ((k, v) in ls) {
                // Entries whose value gives no unbounded map are skipped and never move the bound.
                val ug = v.asUnboundedGroup<Any?>()?.value
                if (ug == null) continue
                // Inner keys are counted across outer keys. With n = 2 and outer keys 9→{a},
                // 5→{a}, 3→{b}, the count reaches 2 at key 3, which becomes the bound.
                seenKeys.addAll(ug.keys)
                newLowerBound = k
                if (seenKeys.size >= n) {
                    break
                }
            }
            val newCutoff = if (seenKeys.size >= n) getMax(newLowerBound, limit) else limit
            return copy(limit = newCutoff, group = trimMap(newCutoff, group))
        }
        override fun isEmpty(): Boolean = limit == null && group.isEmpty()
        override fun map(f: (CRDTState) -> CRDTState): CRDTGroup<K> =
            copy(group = group.mapValues { f(it.value) })
        override fun collect(f: (CRDTState) -> CRDTState?): CRDTGroup<K> =
            copy(group = group.collect(f))
    }
}
