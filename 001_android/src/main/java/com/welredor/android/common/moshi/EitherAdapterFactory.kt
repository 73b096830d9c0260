/*
 * Supplies EitherAdapter for unannotated Either<L, R> types, resolving both side adapters from
 * Moshi when the adapter is created.
 */
package com.welredor.android.common.moshi

import arrow.core.Either
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

internal object EitherAdapterFactory : JsonAdapter.Factory {

    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        // Returning null for annotated, raw or wrongly shaped types lets Moshi try its other
        // factories.
        if (annotations.isNotEmpty()) return null
        if (type !is ParameterizedType) return null
        if (type.rawType != Either::class.java) return null
        if (type.actualTypeArguments.size != 2) return null

        val leftType = type.actualTypeArguments[0]
        val rightType = type.actualTypeArguments[1]
        val leftAdapter = moshi.adapter<Any>(leftType)
        val rightAdapter = moshi.adapter<Any>(rightType)

        return EitherAdapter(leftAdapter, rightAdapter)
    }
}
