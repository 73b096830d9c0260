package com.welredor.android.internal

import com.welredor.android.common.NamedRepositoryAdapter

private object SegmentsAdapterOf : (RunningDependencies) -> NamedRepositoryAdapter<List<Int>> {
    /**
     * Plain accessor, meant for Option.map to pull out the segments adapter.
     */
    override fun invoke(it: RunningDependencies) = it.currentSegmentsRepositoryAdapter
}
