/*
 * Builds the internal Sdk from the context, workspace id, API key, alias providers and factory
 * functions, with defaults for both endpoints, the retry base time and the metric datetime flag.
 */
@file:JvmName("WelredorKt")

package com.welredor.android

import android.content.Context
import com.welredor.android.engine.EngineImplementationFactory
import com.welredor.android.identity.AliasProvider
import com.welredor.android.internal.Sdk
import com.welredor.android.network.NetworkErrorHandlerImpl
import com.squareup.moshi.Moshi

/**
 * The Sdk constructor takes these in a different order: both URLs come before
 * engineFactoryCreator, and jitterDistributor goes last.
 */
internal fun createSdk(
    context: Context,
    workspaceId: String,
    apiKey: String,
    aliasProviders: List<AliasProvider>,
    engineFactoryCreator: (Moshi) -> EngineImplementationFactory,
    jitterDistributor: (Long) -> Long,
    baseUrl: String = "https://api.vendor.example/v2.0/",
    cdnBaseUrl: String = "https://cdn.vendor.example/",
    retryBaseTimeInMs: Long = NetworkErrorHandlerImpl.DEFAULT_RETRY_BASE_TIME_IN_MS,
    enableMetricDateTime: Boolean = BuildConfig.ENABLE_METRIC_DATETIME
) = Sdk(
    context,
    workspaceId,
    apiKey,
    aliasProviders,
    baseUrl,
    cdnBaseUrl,
    engineFactoryCreator,
    retryBaseTimeInMs,
    enableMetricDateTime,
    jitterDistributor
)
