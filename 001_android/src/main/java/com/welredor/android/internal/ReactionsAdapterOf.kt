/*
 * Selects the current reactions repository adapter, which maps names to integer lists, from the
 * given running dependencies.
 */
package com.welredor.android.internal

import com.welredor.android.common.NamedRepositoryAdapter

internal object ReactionsAdapterOf : (RunningDependencies) -> NamedRepositoryAdapter<Map<String, List<Int>>> {
    override fun invoke(it: RunningDependencies) = it.currentReactionsRepositoryAdapter
}
