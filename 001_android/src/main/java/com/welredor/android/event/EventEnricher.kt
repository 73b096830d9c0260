/*
 * Declares how optional event properties and client info become a map, produced asynchronously.
 */
package com.welredor.android.event

import com.welredor.android.EventProperties
import com.welredor.android.event.api.model.ClientInfo
import io.reactivex.Single

internal interface EventEnricher {
    fun enrich(properties: EventProperties?, context: ClientInfo): Single<Map<String, Any>>
}
