/*
 * Represents a number that is either a Long integer or a Double, and supports comparing, adding
 * and multiplying across the two kinds.
 */
package com.welredor.queryengine.state

sealed interface Num: Comparable<Num> {
    val number: Number

    data class NFloat(override val number: Double): Num {
        override fun toFloat(): NFloat = this
        override fun compareTo(other: Num): Int = when (other) {
            is NFloat -> number.compareTo(other.number)
            is NInt -> number.compareTo(other.number.toDouble())
        }
    }
    data class NInt(override val number: Long): Num {
        override fun toFloat(): NFloat = NFloat(number.toDouble())
        override fun compareTo(other: Num): Int = when (other) {
            is NInt -> number.compareTo(other.number)
            is NFloat -> number.toDouble().compareTo(other.number)
        }
    }

    fun toFloat(): NFloat

    /**
     * The result stays an NInt only when both sides are NInt, and otherwise widens to Double. For
     * example, NInt(2) + NFloat(0.5) gives NFloat(2.5). Long addition and multiplication wrap
     * silently on overflow.
     */
    operator fun plus(that: Num): Num = if(this is NInt && that is NInt) {
        NInt(this.number.toLong() + that.number.toLong())
    } else {
        NFloat(this.number.toDouble() + that.number.toDouble())
    }

    operator fun times(that: Num): Num = if(this is NInt && that is NInt) {
        NInt(this.number.toLong() * that.number.toLong())
    } else {
        NFloat(this.number.toDouble() * that.number.toDouble())
    }
}
