/*
 * Exposes the SDK configuration as an RxJava stream and a coroutine Flow, plus a way to clear it.
 */
package com.welredor.android.config

import com.welredor.android.config.api.model.SdkConfiguration

import io.reactivex.Observable

import kotlinx.coroutines.flow.Flow

interface ConfigProvider {
    val configuration: Observable<SdkConfiguration>
    val configurationFlow: Flow<SdkConfiguration>
    fun clearConfig()
}
