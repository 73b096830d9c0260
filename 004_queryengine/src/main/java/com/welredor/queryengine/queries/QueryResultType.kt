/*
 * Holds a query outcome as a number or a boolean behind one interface, each convertible to the
 * other; the companion's invoke overloads choose the variant by argument type.
 */
package com.welredor.queryengine.queries

import kotlin.jvm.JvmInline

/**
 * The type returned by queries, either a boolean or a number.
 */
sealed interface QueryResultType {
    fun asBoolean(): Boolean
    fun asNumber(): Number

    @Suppress("ConstructorParameterNaming")
    @JvmInline
    value class NumberResult(val value: Number) : QueryResultType {
        /**
         * Compared as Double, so 0.5 reads as true and 0 or 0.0 as false.
         */
        override fun asBoolean(): Boolean = value.toDouble() != 0.0
        override fun asNumber(): Number = value
    }

    @Suppress("ConstructorParameterNaming")
    @JvmInline
    value class BooleanResult(val value: Boolean) : QueryResultType {
        override fun asBoolean(): Boolean = value
        override fun asNumber(): Number = if (value) 1 else 0
    }

    companion object {
        @Suppress("FunctionName")
        operator fun invoke(number: Number): QueryResultType = NumberResult(number)

        @Suppress("FunctionName")
        operator fun invoke(boolean: Boolean): QueryResultType = BooleanResult(boolean)
    }
}
