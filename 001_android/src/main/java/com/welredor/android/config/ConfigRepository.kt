/*
 * Wraps the configuration API with a per-workspace cache that is written on each successful fetch.
 * On I/O or server errors it returns the cached copy instead, while other errors still propagate.
 * Implementing ConfigApi lets callers use it in place of the API.
 */
package com.welredor.android.config

import arrow.core.some
import arrow.core.toOption

import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.config.api.ConfigApi
import com.welredor.android.config.api.model.SdkConfiguration

import io.reactivex.Single

internal class ConfigRepository(
    private val api: ConfigApi,
    private val repository: RepositoryAdapter<SdkConfiguration>
) : ConfigApi {
    /**
     * Because doOnSuccess sits before the fallback, a cached value served on error is not stored
     * again.
     */
    override fun getConfiguration(workspaceId: String): Single<SdkConfiguration> =
        api.getConfiguration(workspaceId)
            .doOnSuccess { repository.store(workspaceId, it) }
            .onErrorResumeNext { handleError(workspaceId, it) }

    /**
     * Storing null empties the cache, so a later server failure finds nothing and its error
     * propagates.
     */
    fun clear(workspaceId: String) {
        repository.store(workspaceId, null)
    }

    // Falls back to the stored configuration on network or server errors
    private fun handleError(workspaceId: String, throwable: Throwable): Single<SdkConfiguration> =
        throwable
            .some()
            .filter { it.shouldTryRepository() }
            .flatMap { repository.get(workspaceId).toOption() }
            .fold(
                { Single.error(throwable) },
                { Single.just(it) }
            )
}
