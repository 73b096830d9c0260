/*
 * Reads the nullable events cache size limit from an SDK configuration and returns it unchanged.
 */
package com.welredor.android.engine

import com.welredor.android.config.api.model.SdkConfiguration

internal object CacheSizeLimit : (SdkConfiguration) -> Int? {
    override fun invoke(it: SdkConfiguration): Int? = it.eventsCacheSizeLimit
}
