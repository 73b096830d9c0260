/*
 * Holds one device event and resolves key paths against its top-level fields and nested property
 * maps.
 */
package com.welredor.android.engine.model

import androidx.annotation.RestrictTo
import com.welredor.queryengine.Event
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * An event that has been generated on the device (e.g. screen view, button click, etc.).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
@JsonClass(generateAdapter = true)
data class NativeEvent(
    override val name: String,
    val properties: Map<String, Any?>,
    override val time: Long,
    @Json(name = "session_id")
    override val sessionId: String?,
    @Json(name = "view_id")
    override val viewId: String?
) : Event<Any> {

    /**
     * A single key selects a top-level field; an empty path or unknown key gives null.
     */
    override fun getProperty(path: List<String>): Any? =
        if (path.size == 1) {
            path.first().let {
                when (it) {
                    "properties" -> properties
                    "name" -> name
                    "time" -> time
                    "view_id" -> viewId
                    "session_id" -> sessionId
                    else -> null
                }
            }
        } else {
            // Longer paths must start with properties; for example ["properties", "a", "b"] reads
            // properties["a"]["b"].
            if (path.size > 1 && path.first() == "properties") {
                getProperty_(path.drop(1))
            } else {
                null
            }
        }

    /**
     * The return exits getProperty_ itself, so a missing key, null value or non-map step gives
     * null.
     */
    override fun getProperty_(path: List<String>): Any? =
        path.fold<_, Any?>(properties) { acc, v ->
            (acc as? Map<*, *>)?.get(v) ?: return null
        }
}
