/*
 * Assembles a ScriptProviderImpl each time it is invoked: it builds a plain-text Retrofit client
 * from the CDN builder, wraps the repository whose storage key depends on the sync mode, and picks
 * an endpoint from the sync and segmentation flags. The workspace id and config provider are
 * passed through from the running dependencies unchanged.
 */
package com.welredor.android.internal

import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.common.RepositoryKey
import com.welredor.android.engine.EventSyncEndpoint
import com.welredor.android.engine.NativeSegmentationEndpoint
import com.welredor.android.engine.ScriptProviderImpl
import com.welredor.android.engine.StateSyncEndpoint
import com.welredor.android.engine.api.ScriptApi
import retrofit2.converter.scalars.ScalarsConverterFactory

internal class ScriptProviderInitializer(
    private val dependencies: RunningDependencies
) : () -> ScriptProviderImpl {
    override fun invoke(): ScriptProviderImpl {
        // The scalars converter lets script responses be read as plain strings.
        val scriptRetrofit = dependencies.cdnRetrofitBuilder
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()

        val lazyRepository = object : NamedRepositoryAdapter<String> {

            // The script is stored under a different key depending on the sync mode
            private val rep: NamedRepositoryAdapter<String> =
                if (dependencies.useStateSync) {
                    // The factory's value is read once, when this wrapper object is built inside
                    // invoke.
                    RepositoryKey.StateSyncScript.repository(dependencies.lazyRepositoryAdapterFactory.value)
                } else {
                    RepositoryKey.EventSyncScript.repository(dependencies.lazyRepositoryAdapterFactory.value)
                }

            // All three members forward directly to the chosen repository.
            override fun get() = rep.get()

            override fun store(value: String?) = rep.store(value)

            override fun getRaw(): String? = rep.getRaw()
        }
        val lazyNetworkErrorHandler = LazyNetworkErrorHandler(dependencies)

        val api = scriptRetrofit.create(ScriptApi::class.java)
        // The native segmentation case needs both flags, so it is checked first; with useStateSync
        // false and useNativeSegmentation true, EventSyncEndpoint is used.
        val endpoint = when {
            dependencies.useStateSync && dependencies.useNativeSegmentation -> NativeSegmentationEndpoint(api)
            dependencies.useStateSync -> StateSyncEndpoint(api)
            else -> EventSyncEndpoint(api)
        }

        return ScriptProviderImpl(
            workspaceId = dependencies.workspaceId,
            repository = lazyRepository,
            configProvider = dependencies.configProvider,
            errorHandler = lazyNetworkErrorHandler,
            endpoint = endpoint
        )
    }
}
