/*
 * Extension helpers that wrap a map of keyed child states into each CRDTGroup variant, passing the
 * window key, or the count n and limit key, through unchanged.
 */
@file:JvmName("CRDTStateKt")

package com.welredor.queryengine.state

fun <K> Map<K, CRDTState>.toUnboundedGroup(): CRDTGroup<K> = CRDTGroup.Unbounded(this)
fun <K : Comparable<K>> Map<K, CRDTState>.toWindowedGroup(key: K?): CRDTGroup<K> = CRDTGroup.Windowed(key, this)
fun <K : Comparable<K>> Map<K, CRDTState>.toCountLimitGroup(n: Int, limit: K?): CRDTGroup<K> =
    CRDTGroup.CountLimit(n, limit, this)

fun <K : Comparable<K>> Map<K, CRDTState>.toUniqueLimitGroup(n: Int, limit: K?): CRDTGroup<K> =
    CRDTGroup.UniqueLimit(n, limit, this)
