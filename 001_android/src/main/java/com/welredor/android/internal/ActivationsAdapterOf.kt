/*
 * Function object that picks the current activations repository adapter out of the given running
 * dependencies.
 */
package com.welredor.android.internal

import com.welredor.android.common.NamedRepositoryAdapter

internal object ActivationsAdapterOf : (RunningDependencies) -> NamedRepositoryAdapter<Map<String, List<String>>> {
    override fun invoke(it: RunningDependencies) = it.currentActivationsRepositoryAdapter
}
