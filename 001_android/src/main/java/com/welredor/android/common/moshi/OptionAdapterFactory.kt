/*
 * Supplies OptionAdapter for unannotated Option<T> types with exactly one type argument, resolving
 * the inner adapter from Moshi; any other type gets null, so Moshi moves on to its other
 * factories.
 */
package com.welredor.android.common.moshi

import arrow.core.Option
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

internal object OptionAdapterFactory : JsonAdapter.Factory {

    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (annotations.isNotEmpty()) return null
        if (type !is ParameterizedType) return null
        if (type.rawType != Option::class.java) return null
        if (type.actualTypeArguments.size != 1) return null

        val ofType = type.actualTypeArguments[0]
        val ofAdapter = moshi.adapter<Any>(ofType)

        return OptionAdapter(ofAdapter)
    }
}
