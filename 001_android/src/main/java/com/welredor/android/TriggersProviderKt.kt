@file:JvmName("TriggersProviderKt")

package com.welredor.android

import com.welredor.android.internal.Method

/**
 * Adds trailing closure support
 *
 * @see [Method]
 */
fun <T> Method(method: (T) -> Unit) = object : Method<T> {

    // Hands each value to the wrapped lambda unchanged. Anything the lambda throws reaches whoever
    // invokes the Method, because nothing here catches it.
    override fun invoke(p1: T) {
        method.invoke(p1)
    }
}

/**
 * Adds trailing closure support
 *
 * @see [TriggersProvider]
 */
fun <T> TriggersProvider.triggerAction(queryId: Int, callback: (T) -> Unit) =
    triggerAction(
        queryId,
        Method(callback)
    )

/**
 * Adds trailing closure support
 *
 * @see [TriggersProvider]
 */
fun TriggersProvider.triggerActionMap(queryId: Int, callback: (Map<String, Any>) -> Unit) =
    triggerActionMap(
        queryId,
        Method(callback)
    )

/**
 * Adds trailing closure support
 *
 * @see [TriggersProvider]
 */
fun TriggersProvider.querySegments(callback: (List<Int>) -> Unit) =
    querySegments(
        Method(callback)
    )

/**
 * Adds trailing closure support
 *
 * @see [TriggersProvider]
 */
fun TriggersProvider.queryReactions(reaction: String, callback: (List<Int>) -> Unit) =
    queryReactions(
        reaction,
        Method(callback)
    )
