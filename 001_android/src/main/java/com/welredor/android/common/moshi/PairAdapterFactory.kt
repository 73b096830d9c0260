/*
 * Lets Moshi serialize Kotlin Pair values by building a PairAdapter from one adapter for each type
 * argument. Moshi asks the factory for an adapter per requested type, and the factory returns null
 * for anything it does not handle so that Moshi tries other factories.
 */
package com.welredor.android.common.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

internal object PairAdapterFactory : JsonAdapter.Factory {
    override fun create(
        type: Type,
        annotations: MutableSet<out Annotation>,
        moshi: Moshi
    ): JsonAdapter<*>? {
        // Any qualifier annotation means another factory should handle the request, so this one
        // declines.
        if (annotations.isNotEmpty()) {
            return null
        }
        if (type !is ParameterizedType) {
            return null
        }
        // Only a parameterized Pair such as Pair<String, Int> qualifies; a raw Pair or any other
        // generic type is declined.
        if ((type as ParameterizedType).rawType != Pair::class.java) {
            return null
        }
        if (type.actualTypeArguments.size != 2) {
            return null
        }
        val firstType = type.actualTypeArguments[0]
        val secondType = type.actualTypeArguments[1]

        // Each element gets its own adapter from the same Moshi instance. For Pair<String, Int>,
        // these would be the String adapter and the Int adapter.
        val firstAdapter = moshi.adapter<Any>(firstType)
        val secondAdapter = moshi.adapter<Any>(secondType)
        return PairAdapter(firstAdapter, secondAdapter)
    }
}
