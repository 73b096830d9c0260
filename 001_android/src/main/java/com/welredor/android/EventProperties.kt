/*
 * An immutable map of event property names to values, built through Builder or the from factories.
 * Each stored entry first passes a name check against PROPERTY_NAME_FORMAT and a type check in
 * validateType. mapValue then copies lists and turns a top-level Date into a string through
 * DateAdapter. Null values are never stored. toFlattenedMap turns nested instances into plain
 * maps, toString renders indented JSON-like text, and equality and hashing rest on the map alone.
 */
package com.welredor.android

import androidx.annotation.CheckResult
import androidx.annotation.Keep
import com.welredor.android.common.moshi.DateAdapter
import org.threeten.bp.format.DateTimeFormatter
import java.util.Date

@Keep
class EventProperties private constructor(
    private val map: Map<String, Any?>
) {

    internal val isNotEmpty: Boolean
        get() = map.isNotEmpty()

    /**
     * Returns a fresh copy, so changes by the caller never reach this instance.
     */
    internal fun toMutableMap(): MutableMap<String, Any?> = map.toMutableMap()

    /**
     * The builder starts from a copy of the current entries, and a later with on an existing key
     * replaces that entry.
     */
    internal fun toBuilder(): Builder = Builder(map.toMutableMap())

    /**
     * Nested instances become maps and lists are mapped element by element, e.g. {"a":
     * EventProperties{"b": 1}} becomes {"a": {"b": 1}}; other values pass through unchanged.
     */
    internal fun toFlattenedMap(): Map<String, Any?> =
        map.mapValues { flattenPropertyValue(it.value) }

    /**
     * The top level adds its own braces, while a nested level writes its "{" inside the helper and
     * its closing "\n}" is added by the caller.
     */
    override fun toString(): String =
        '{' + toStringWithPropertyIndent(indentSize = 2, isNested = false) + "\n}"

    /**
     * Trace for {"n": 1, "s": "x"}: propertyString is "\n\"n\": 1,\n\"s\": \"x\"", and each line
     * is then indented by indentSize spaces.
     */
    private fun toStringWithPropertyIndent(indentSize: Int, isNested: Boolean): String =
        buildString {
            if (isNested) {
                append("{")
            }

            val propertyString = buildString {
                map.entries.forEachIndexed { index, (propertyName, propertyValue) ->
                    append("\n\"$propertyName\": ")
                    // Only Number values go unquoted; Booleans, Strings and Lists are quoted
                    // through their toString text, and nested instances recurse.
                    when (propertyValue) {
                        is Number -> append(propertyValue.toString())
                        is EventProperties -> {
                            append(propertyValue.toStringWithPropertyIndent(indentSize, isNested = true))
                            append("\n}")
                        }
                        else -> append("\"$propertyValue\"")
                    }

                    // A comma follows every entry except the last one.
                    if (index < map.size - 1) {
                        append(",")
                    }
                }
            }

            // The indent also covers a nested block already written into propertyString, so each
            // nesting level adds another indentSize spaces.
            append(
                propertyString.prependIndent(
                    indent = " ".repeat(indentSize)
                )
            )
        }

    @Keep
    class Builder(private val map: MutableMap<String, Any?>) {

        constructor() : this(mutableMapOf())

        @CheckResult
        fun with(key: String, value: Boolean?): Builder = apply {
            if (value != null) {
                putValue(key, value)
            }
        }

        @CheckResult
        fun with(key: String, value: Int): Builder = apply {
            putValue(key, value)
        }

        @CheckResult
        fun <T: Int> with(key: String, value: T?): Builder = apply {
            if (value != null) {
                putValue(key, value)
            }
        }

        @CheckResult
        fun with(key: String, value: Long): Builder = apply {
            putValue(key, value)
        }

        @CheckResult
        fun <T: Long> with(key: String, value: T?): Builder = apply {
            if (value != null) {
                putValue(key, value)
            }
        }

        @CheckResult
        fun with(key: String, value: Float?): Builder = apply {
            if (value != null) {
                putValue(key, value)
            }
        }

        @CheckResult
        fun with(key: String, value: Double?): Builder = apply {
            if (value != null) {
                putValue(key, value)
            }
        }

        @CheckResult
        fun with(key: String, value: String?): Builder = apply {
            if (value != null) {
                putValue(key, value)
            }
        }

        @CheckResult
        fun with(key: String, value: Date?): Builder = apply {
            if (value != null) {
                putValue(key, value)
            }
        }

        @CheckResult
        fun withBooleans(key: String, value: List<Boolean>?): Builder = apply {
            if (value != null) {
                putValue(key, value)
            }
        }

        @CheckResult
        fun withInts(key: String, value: List<Int>?): Builder = apply {
            if (value != null) {
                putValue(key, value)
            }
        }

        @CheckResult
        fun withLongs(key: String, value: List<Long>?): Builder = apply {
            if (value != null) {
                putValue(key, value)
            }
        }

        @CheckResult
        fun withFloats(key: String, value: List<Float>?): Builder = apply {
            if (value != null) {
                putValue(key, value)
            }
        }

        @CheckResult
        fun withDoubles(key: String, value: List<Double>?): Builder = apply {
            if (value != null) {
                putValue(key, value)
            }
        }

        @CheckResult
        fun withStrings(key: String, value: List<String>?): Builder = apply {
            if (value != null) {
                putValue(key, value)
            }
        }

        @CheckResult
        fun withDates(key: String, value: List<Date>?): Builder = apply {
            if (value != null) {
                putValue(key, value)
            }
        }

        @CheckResult
        fun withEventProperties(key: String, value: List<EventProperties>?): Builder = apply {
            if (value != null) {
                putValue(key, value)
            }
        }

        @CheckResult
        fun with(key: String, value: EventProperties?): Builder = apply {
            if (value != null) {
                putValue(key, value)
            }
        }

        @CheckResult
        fun build(): EventProperties = EventProperties(map.toMap())

        /**
         * Validation runs before the store, so an IllegalArgumentException leaves the map
         * unchanged.
         */
        private fun putValue(key: String, value: Any?) {
            validatePropertyName(key)
            validateType(value)
            map[key] = mapValue(value)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only the exact EventProperties class compares equal; after that, nested instances
        // compare through this same method.
        if (javaClass != other?.javaClass) return false

        other as EventProperties

        if (map != other.map) return false

        return true
    }

    /**
     * Hashes the same map that equals compares, keeping the two consistent.
     */
    override fun hashCode(): Int = map.hashCode()


    companion object {
        const val CLIENT_INFO = "client"

        // The backslash keeps the dollar sign literal, and since PROPERTY_NAME_FORMAT has no "$",
        // these names fail validatePropertyName.
        @JvmStatic
        val ISP_INFO: String = "\$ip_isp_info"
        @JvmStatic
        val GEO_INFO: String = "\$ip_geo_info"
        @JvmStatic
        val IP_ADDRESS_HASH: String = "\$ip_address_hash"
        @JvmStatic
        val ALCHEMY_CONCEPTS: String = "\$alchemy_concepts"
        @JvmStatic
        val ALCHEMY_ENTITIES: String = "\$alchemy_entities"
        @JvmStatic
        val ALCHEMY_KEYWORDS: String = "\$alchemy_keywords"
        @JvmStatic
        val ALCHEMY_TAXONOMY: String = "\$alchemy_taxonomy"
        @JvmStatic
        val ALCHEMY_DOCUMENT_EMOTION: String = "\$alchemy_document_emotion"
        @JvmStatic
        val ALCHEMY_DOCUMENT_SENTIMENT: String = "\$alchemy_document_sentiment"
        @JvmStatic
        val ALCHEMY_TAXONOMY_LABELS: String = "\$alchemy_taxonomy_labels"
        @JvmStatic
        val ALCHEMY_ENTITY_NAMES: String = "\$alchemy_entity_names"

        @CheckResult
        fun from(pair: Pair<String, Any?>): EventProperties {
            if (pair.second == null) {
                // A null value yields empty properties
                return EventProperties(mapOf())
            }

            // validate throws if the name or the value type is invalid.
            pair.validate()
            return EventProperties(
                map = mapOf(
                    pair.first to mapValue(pair.second)
                )
            )
        }

        @CheckResult
        fun from(vararg pairs: Pair<String, Any?>): EventProperties =
            EventProperties(
                pairs.filter { it.second != null }.associate {
                    it.validate()
                    it.first to mapValue(it.second)
                }
            )

        // One or more ASCII letters, digits or underscores: "item_id" matches, while "item-id" and
        // "" do not.
        private val PROPERTY_NAME_FORMAT = "[A-Za-z0-9_]+".toRegex()

        private fun validatePropertyName(name: String) {
            require(PROPERTY_NAME_FORMAT.matches(name)) {
                "Invalid property name \"$name\": must contain only the characters [A-Za-z0-9_]" }
        }

        // Lists are copied and dates are stored as formatted strings
        private fun mapValue(value: Any?): Any? = when (value) {
            is List<*> -> value.toList()
            is Date -> DateAdapter.toDateString(value)
            else -> value
        }

        private fun Pair<String, Any?>.validate() {
            validatePropertyName(first)
            validateType(second)
        }

        private fun validateType(value: Any?) {
            // Lists are checked recursively, so lists of lists pass, and their null elements are
            // skipped; any other type throws.
            when (value) {
                is Boolean, is Int, is Long, is Float, is Double, is String, is EventProperties, is Date -> {}
                is List<*> -> for (element in value) element?.let { validateType(it) }
                else -> throw IllegalArgumentException("Invalid property value type: ${value!!::class.java}")
            }
        }

        // Formats a local date-time with milliseconds and an offset written as +hh:mm, where xxx
        // never prints Z.
        internal val LOCAL_TIME_DATE_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSxxx")

        // Recurses through nested instances and lists; null list elements stay null.
        private fun flattenPropertyValue(value: Any?): Any? = when (value) {
            is EventProperties -> value.toFlattenedMap()
            is List<*> -> value.map { element -> element?.let { flattenPropertyValue(it) } }
            else -> value
        }

    }
}
