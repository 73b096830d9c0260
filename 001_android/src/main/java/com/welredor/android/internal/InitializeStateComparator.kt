/*
 * Treats two (flag, SdkConfiguration) pairs as equal when their Boolean flags match, so a changed
 * configuration alone counts as no change.
 */
package com.welredor.android.internal

import com.welredor.android.config.api.model.SdkConfiguration

internal object InitializeStateComparator : (Pair<Boolean, SdkConfiguration>, Pair<Boolean, SdkConfiguration>) -> Boolean {
    override fun invoke(old: Pair<Boolean, SdkConfiguration>, new: Pair<Boolean, SdkConfiguration>): Boolean =
        old.first == new.first
}
