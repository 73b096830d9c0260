/*
 * Supplies a Moshi instance by calling createMoshi on every invocation.
 */
package com.welredor.android.internal

import com.squareup.moshi.Moshi

internal object SdkMoshiProvider : () -> Moshi {
    override fun invoke() = createMoshi()
}
