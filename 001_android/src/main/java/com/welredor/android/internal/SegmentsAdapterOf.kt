/*
 * Selects the current segments repository adapter, which holds a list of integers, from the given
 * running dependencies.
 */
package com.welredor.android.internal

import com.welredor.android.common.NamedRepositoryAdapter

internal object SegmentsAdapterOf : (RunningDependencies) -> NamedRepositoryAdapter<List<Int>> {
    override fun invoke(it: RunningDependencies) = it.currentSegmentsRepositoryAdapter
}
