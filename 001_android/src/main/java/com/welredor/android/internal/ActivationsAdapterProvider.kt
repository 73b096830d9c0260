/*
 * Returns the activations adapter from the SDK's running dependencies via ActivationsAdapterOf, or
 * an empty Option when there are none.
 */
package com.welredor.android.internal

import arrow.core.Option
import com.welredor.android.common.NamedRepositoryAdapter

internal class ActivationsAdapterProvider(
    private val sdk: Sdk
) : () -> Option<NamedRepositoryAdapter<Map<String, List<String>>>> {

    override fun invoke() =
        sdk.dependencies.map(ActivationsAdapterOf)
}
