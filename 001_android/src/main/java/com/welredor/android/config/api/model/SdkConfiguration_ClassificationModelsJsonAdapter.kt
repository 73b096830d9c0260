/*
 * Reads and writes ClassificationModels JSON under the is_enabled and debounce_ms keys. fromJson
 * records in a bit mask which keys appeared. When both appear, it calls the constructor directly.
 * Otherwise it calls the constructor form that takes the mask and a marker, so that the class's
 * own defaults fill the absent fields. That reflective constructor is looked up once and then
 * cached.
 */
package com.welredor.android.config.api.model

import com.welredor.android.config.api.model.SdkConfiguration.ClassificationModels
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SdkConfiguration_ClassificationModelsJsonAdapter(moshi: Moshi) : JsonAdapter<ClassificationModels>() {
    private val options: JsonReader.Options = JsonReader.Options.of("is_enabled", "debounce_ms")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
            "isEnabled")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "debounceMs")

    @Volatile
    private var constructorRef: Constructor<ClassificationModels>? = null

    override fun toString(): String {
        val builder = StringBuilder(59)
        builder.append("GeneratedJsonAdapter(").append("SdkConfiguration.ClassificationModels").append(')')
        return builder.toString()
    }

    override fun fromJson(reader: JsonReader): ClassificationModels {
        var isEnabled: Boolean = false
        var debounceMs: Long = 0L
        // The mask starts with every bit set. Bit 0 is cleared when is_enabled is read and bit 1
        // when debounce_ms is read, so a bit that stays set marks a field left to its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    val value_ = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isEnabled",
                            "is_enabled", reader)
                    isEnabled = value_
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    val value_ = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("debounceMs",
                            "debounce_ms", reader)
                    debounceMs = value_
                    mask0 = mask0 and 0x2.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // With both bits cleared, the mask is -1 with its two low bits off; a repeated key only
        // clears the same bit again.
        if (mask0 == 0xfffffffc.toInt()) {
            // All parameters present, we can skip reflection.
            return ClassificationModels(isEnabled = isEnabled, debounceMs = debounceMs)
        } else {
            // The cache is volatile but unsynchronized, so two threads may both look up the
            // constructor, and either result can be used.
            val localConstructor: Constructor<ClassificationModels> = this.constructorRef ?: ClassificationModels::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Example: JSON with only is_enabled gives a mask of -2, so the placeholder 0L for
            // debounceMs is passed but bit 1 tells the constructor to use its default instead.
            return localConstructor.newInstance(isEnabled, debounceMs, mask0, null)
        }
    }

    /**
     * Always writes both keys, including values that equal the defaults.
     */
    override fun toJson(writer: JsonWriter, value_: ClassificationModels?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("is_enabled")
        booleanAdapter.toJson(writer, value_.isEnabled)
        writer.name("debounce_ms")
        longAdapter.toJson(writer, value_.debounceMs)
        writer.endObject()
    }
}
