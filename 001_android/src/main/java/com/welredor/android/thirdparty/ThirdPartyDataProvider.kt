/*
 * Fetches third-party data for tag-to-name aliases, marking each result as coming from the API or
 * the cache.
 */
package com.welredor.android.thirdparty

import io.reactivex.Observable

internal interface ThirdPartyDataProvider {
    fun thirdPartyData(aliases: Map<String, String>): Observable<Pair<Map<String, List<String>>, Source>>

    enum class Source {
        API,
        CACHE
    }
}
