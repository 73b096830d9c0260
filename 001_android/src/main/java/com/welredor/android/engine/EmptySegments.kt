/*
 * Supplier of an empty segment-id set, visible within the module.
 */
package com.welredor.android.engine

import kotlin.collections.emptySet

internal object EmptySegments : () -> Set<String> {
    override fun invoke() = emptySet<String>()
}
