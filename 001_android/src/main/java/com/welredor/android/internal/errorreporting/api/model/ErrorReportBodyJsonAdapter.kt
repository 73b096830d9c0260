/*
 * Converts ErrorReportBody to and from JSON with Moshi, key by key. The constructor takes one
 * delegate adapter per value type from the given Moshi, and both directions route each field
 * through the matching delegate. fromJson matches keys by index in the options table, collects
 * values in locals and builds the data class at the end. toJson always writes all eleven keys in
 * table order.
 */
package com.welredor.android.internal.errorreporting.api.model

import com.welredor.android.context.Platform
import com.welredor.android.internal.errorreporting.db.model.HostApp
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Date

internal class ErrorReportBodyJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ErrorReportBody>() {
    /**
     * selectName returns a key's position in this list, so the order here must match the numbered
     * branches in fromJson; moving an entry would store its value in the wrong field.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "platform",
        "sdk_version",
        "ql_runtime_version",
        "welredor_javascript_version",
        "timestamp",
        "user_id",
        "error_message",
        "stack_trace",
        "additional_details",
        "host_app",
        "device",
    )

    private val platformAdapter: JsonAdapter<Platform> = moshi.adapter(
        Platform::class.java,
        emptySet(),
        "platform",
    )

    /**
     * Used only for sdkVersion, the one required string; the last argument only names the property
     * in Moshi's lookup error message.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "sdkVersion",
    )

    /**
     * Reused for all six optional string fields; the name passed is just the first of them.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "qlRuntimeVersion",
    )

    /**
     * No Date adapter is defined here, so the Moshi passed in must supply one when this adapter is
     * constructed.
     */
    private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(
        Date::class.java,
        emptySet(),
        "timestamp",
    )

    /**
     * Built from a parameterized List<String> type so Moshi chooses its collection adapter with
     * String elements.
     */
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> = moshi.adapter(
        Types.newParameterizedType(
            List::class.java,
            String::class.java,
        ),
        emptySet(),
        "stackTrace",
    )

    /**
     * HostApp's keys come from whatever adapter Moshi holds for that class, not from this file.
     */
    private val nullableHostAppAdapter: JsonAdapter<HostApp?> = moshi.adapter(
        HostApp::class.java,
        emptySet(),
        "hostApp",
    )

    /**
     * Capacity 37 is the exact label length: 21 characters of prefix, 15 of the class name and 1
     * closing parenthesis.
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("ErrorReportBody").append(')')
    }

    override fun fromJson(reader: JsonReader): ErrorReportBody {
        // A key that never appears leaves its local null, and a key repeated in the object
        // overwrites the earlier value, so the last one wins.
        var platform: Platform? = null
        var sdkVersion: String? = null
        var qlRuntimeVersion: String? = null
        var welredorJavaScriptVersion: String? = null
        var timestamp: Date? = null
        var userId: String? = null
        var errorMessage: String? = null
        var stackTrace: List<String>? = null
        var additionalDetails: String? = null
        var hostApp: HostApp? = null
        var device: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both skips are needed: skipping only the name would leave the reader on the
                    // unknown value instead of the next name.
                    reader.skipValue()
                }
                // An explicit JSON null for a required field fails here with unexpectedNull, while
                // an absent key fails later with missingProperty, so the two cases give different
                // errors.
                0 -> platform = platformAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "platform",
                        "platform",
                        reader,
                    )
                1 -> sdkVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "sdkVersion",
                        "sdk_version",
                        reader,
                    )
                2 -> qlRuntimeVersion = nullableStringAdapter.fromJson(reader)
                3 -> welredorJavaScriptVersion = nullableStringAdapter.fromJson(reader)
                4 -> timestamp = nullableDateAdapter.fromJson(reader)
                5 -> userId = nullableStringAdapter.fromJson(reader)
                6 -> errorMessage = nullableStringAdapter.fromJson(reader)
                7 -> stackTrace = nullableListOfStringAdapter.fromJson(reader)
                8 -> additionalDetails = nullableStringAdapter.fromJson(reader)
                9 -> hostApp = nullableHostAppAdapter.fromJson(reader)
                10 -> device = nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // Example: {"sdk_version":"x"} arrives here with platform still null and throws
        // missingProperty for platform before sdkVersion is ever checked.
        return ErrorReportBody(
            platform = platform ?: throw Util.missingProperty(
                "platform",
                "platform",
                reader,
            ),
            sdkVersion = sdkVersion ?: throw Util.missingProperty(
                "sdkVersion",
                "sdk_version",
                reader,
            ),
            qlRuntimeVersion = qlRuntimeVersion,
            welredorJavaScriptVersion = welredorJavaScriptVersion,
            timestamp = timestamp,
            userId = userId,
            errorMessage = errorMessage,
            stackTrace = stackTrace,
            additionalDetails = additionalDetails,
            hostApp = hostApp,
            device = device,
        )
    }

    override fun toJson(writer: JsonWriter, value_: ErrorReportBody?) {
        if (value_ == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.",
            )
        }
        // Key order matches the options table, but fromJson matches keys by name and accepts them
        // in any order.
        writer.beginObject()
        writer.name("platform")
        platformAdapter.toJson(writer, value_.platform)
        writer.name("sdk_version")
        stringAdapter.toJson(writer, value_.sdkVersion)
        writer.name("ql_runtime_version")
        nullableStringAdapter.toJson(writer, value_.qlRuntimeVersion)
        writer.name("welredor_javascript_version")
        nullableStringAdapter.toJson(writer, value_.welredorJavaScriptVersion)
        writer.name("timestamp")
        nullableDateAdapter.toJson(writer, value_.timestamp)
        writer.name("user_id")
        nullableStringAdapter.toJson(writer, value_.userId)
        writer.name("error_message")
        nullableStringAdapter.toJson(writer, value_.errorMessage)
        writer.name("stack_trace")
        nullableListOfStringAdapter.toJson(writer, value_.stackTrace)
        writer.name("additional_details")
        nullableStringAdapter.toJson(writer, value_.additionalDetails)
        writer.name("host_app")
        nullableHostAppAdapter.toJson(writer, value_.hostApp)
        writer.name("device")
        nullableStringAdapter.toJson(writer, value_.device)
        writer.endObject()
    }
}
