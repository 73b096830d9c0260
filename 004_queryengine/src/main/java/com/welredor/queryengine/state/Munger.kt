/*
 * Declares three ways to merge two CRDTState values. Calling Munger() returns the MungerImpl
 * object instead of building a new instance.
 */
package com.welredor.queryengine.state

import kotlin.jvm.JvmStatic

interface Munger {
    fun append(a: CRDTState, b: CRDTState): CRDTState
    fun join(a: CRDTState, b: CRDTState): CRDTState
    fun delta(a: CRDTState, b: CRDTState): CRDTState

    companion object {
        @JvmStatic
        operator fun invoke(): Munger = MungerImpl
    }
}
