/*
 * Models query expressions as JSON-like trees of primitives, arrays of nested nodes, function
 * calls with a command and parameters, and bare function references. Every node type goes through
 * QJsonSerializer.
 */
package com.welredor.queryengine.interpreter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = QJsonSerializer::class)
public sealed interface QJson {
    public sealed interface QJsonPrimitive : QJson {
        @JvmInline
        public value class QString(public val value: String) : QJsonPrimitive

        @JvmInline
        public value class QLong(public val value: Long) : QJsonPrimitive

        @JvmInline
        public value class QDouble(public val value: Double) : QJsonPrimitive

        @JvmInline
        public value class QBoolean(public val value: Boolean) : QJsonPrimitive

        public object QNull : QJsonPrimitive
    }

    @JvmInline
    public value class QArray(public val value: List<QJson>) : QJson

    /**
     * Its own serialized form uses the short keys c for the command and i for the parameters.
     */
    @Serializable
    public data class FunctionCall(
        @SerialName("c")
        public val command: String,
        @SerialName("i")
        public val params: List<QJson>,
    ) : QJson

    /**
     * Carries only a command name, with no parameters, unlike FunctionCall.
     */
    public data class FunctionRef(
        public val command: String,
    ) : QJson
}
