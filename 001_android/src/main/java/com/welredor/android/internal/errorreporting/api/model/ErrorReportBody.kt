/*
 * Describes one error report in its JSON shape, with each @Json name mapping a camelCase property
 * to its snake_case key. Only platform and sdkVersion are non-null, so every other field may be
 * absent, and ErrorReportBodyJsonAdapter rejects reports missing either of those two when reading.
 */
package com.welredor.android.internal.errorreporting.api.model

import com.welredor.android.context.Platform
import com.welredor.android.internal.errorreporting.db.model.HostApp
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
internal data class ErrorReportBody(
    val platform: Platform,
    @Json(name = "sdk_version")
    val sdkVersion: String,
    @Json(name = "ql_runtime_version")
    val qlRuntimeVersion: String?,
    @Json(name = "welredor_javascript_version")
    val welredorJavaScriptVersion: String?,
    val timestamp: Date?,
    @Json(name = "user_id")
    val userId: String?,
    @Json(name = "error_message")
    val errorMessage: String?,
    @Json(name = "stack_trace")
    val stackTrace: List<String>?,
    @Json(name = "additional_details")
    val additionalDetails: String?,
    @Json(name = "host_app")
    val hostApp: HostApp?,
    val device: String?,
)
