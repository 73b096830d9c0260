package com.welredor.android.common

import com.squareup.moshi.Types
import java.lang.reflect.Type
import kotlin.Pair

/**
 * Moshi needs these runtime types to build adapters for generic Pair, Map and List values, whose
 * type arguments are otherwise erased.
 */
fun stringPairTypeOf(right: Type): Type =
    Types.newParameterizedType(Pair::class.java, String::class.java, right)

fun pairTypeOf(left: Type, right: Type): Type =
    Types.newParameterizedType(Pair::class.java, left, right)

fun stringMapTypeOf(value: Type): Type =
    Types.newParameterizedType(Map::class.java, String::class.java, value)

fun mapTypeOf(key: Type, value: Type): Type =
    Types.newParameterizedType(Map::class.java, key, value)

fun listTypeOf(value: Type): Type =
    Types.newParameterizedType(List::class.java, value)
