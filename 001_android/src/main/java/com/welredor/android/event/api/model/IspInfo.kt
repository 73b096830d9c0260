/*
 * Every property is nullable, and two use @Json to map snake_case keys onto the autonomous system
 * fields.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class IspInfo(
    val isp: String?,
    val organization: String?,
    @Json(name = "autonomous_system_number") val autonomousSystemNumber: Int?,
    @Json(name = "autonomous_system_organization") val autonomousSystemOrganization: String?
)
