/*
 * Returns the reactions adapter from the SDK's running dependencies via ReactionsAdapterOf, or an
 * empty Option when there are none.
 */
package com.welredor.android.internal

import arrow.core.Option
import com.welredor.android.common.NamedRepositoryAdapter

internal class ReactionsAdapterProvider(
    private val sdk: Sdk
) : () -> Option<NamedRepositoryAdapter<Map<String, List<Int>>>> {

    override fun invoke() =
        sdk.dependencies.map(ReactionsAdapterOf)
}
