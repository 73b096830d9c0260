package com.welredor.android.internal

import arrow.core.Option
import com.welredor.android.common.NamedRepositoryAdapter

/**
 * Captures a lambda that exposes the cohorts storage if in the SDKs state.
 */
internal class SdkSegmentsAdapterFunction(private val sdk: Sdk) : () -> Option<NamedRepositoryAdapter<List<Int>>> {
    /**
     * Empty whenever sdk.dependencies is empty; re-evaluated on each call, so it follows the
     * current state.
     */
    override fun invoke() = sdk.dependencies.map(SegmentsAdapterOf)
}
