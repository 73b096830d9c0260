/*
 * Request body whose single map is sent under the JSON key user_id.
 */
package com.welredor.android.thirdparty.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class ThirdPartyDataBody(
    @Json(name = "user_id")
    val userId: Map<String, String>
)
