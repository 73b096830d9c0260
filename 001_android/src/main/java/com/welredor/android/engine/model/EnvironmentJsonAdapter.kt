/*
 * Reads and writes Environment as a JSON object keyed sessionId, viewId, segments and
 * lookalikeModels. fromJson records in a bit mask which keys appeared and builds the object
 * directly when all four did. Otherwise it uses the Kotlin default-argument constructor, looked up
 * by reflection once and cached. toJson writes all four names in a fixed order through the same
 * nested adapters.
 */
package com.welredor.android.engine.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class EnvironmentJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Environment>() {
  /**
   * Option indexes 0 to 3 match the when branches in fromJson, so reordering these names means
   * reordering those branches too.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("sessionId", "viewId", "segments",
      "lookalikeModels")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet<Annotation>(), "sessionId")

  /**
   * Boxed Boolean and Double are used here because the nested map values of the properties are
   * object types.
   */
  private val nullableMapOfStringMapOfStringBooleanAdapter:
      JsonAdapter<Map<String, Map<String, Boolean>>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Types.newParameterizedType(Map::class.java, String::class.java, Boolean::class.javaObjectType)),
      emptySet<Annotation>(), "segments")

  private val nullableMapOfStringMapOfStringMapOfStringDoubleAdapter:
      JsonAdapter<Map<String, Map<String, Map<String, Double>>>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Types.newParameterizedType(Map::class.java, String::class.java,
      Types.newParameterizedType(Map::class.java, String::class.java, Double::class.javaObjectType))),
      emptySet<Annotation>(), "lookalikeModels")

  /**
   * Volatile so that a constructor cached by one thread is seen by others; if two threads race,
   * the lookup only happens twice.
   */
  @Volatile
  private var constructorRef: Constructor<Environment>? = null

  /**
   * Capacity 33 is exactly the length of GeneratedJsonAdapter(Environment).
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("Environment").append(')')
  }

  override fun fromJson(reader: JsonReader): Environment {
    var sessionId: String? = null
    var viewId: String? = null
    var segments: Map<String, Map<String, Boolean>>? = null
    var lookalikeModels: Map<String, Map<String, Map<String, Double>>>? = null
    // Each cleared bit marks a property that was present in the JSON
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the matching option index, or -1 without consuming an unknown name, so
      // unknown keys need both skipName and skipValue.
      when (reader.selectName(this.options)) {
        0 -> {
          // An explicit JSON null still clears the bit, so it counts as present.
          sessionId = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          viewId = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          segments = this.nullableMapOfStringMapOfStringBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          lookalikeModels =
              this.nullableMapOfStringMapOfStringMapOfStringDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    // Clearing bits 0 to 3 of -1 leaves -16, which means every key appeared; with only sessionId
    // and segments present the mask is -6, and the reflective path is taken.
    if (mask0 == -16) {
      return Environment(sessionId, viewId, segments, lookalikeModels)
    }
    // Missing properties fall back to their defaults through the synthetic constructor
    val localConstructor: Constructor<Environment> = this.constructorRef
        ?: Environment::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            Map::class.java, Map::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Set bits in the mask tell the synthetic constructor to use each matching parameter's
    // default, and the trailing null fills the marker parameter.
    return localConstructor.newInstance(
        sessionId,
        viewId,
        segments,
        lookalikeModels,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: Environment?) {
    // Only a whole null Environment is rejected; null fields inside it are passed to the nullable
    // adapters.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("sessionId")
    this.nullableStringAdapter.toJson(writer, value_.sessionId)

    writer.name("viewId")
    this.nullableStringAdapter.toJson(writer, value_.viewId)

    writer.name("segments")
    this.nullableMapOfStringMapOfStringBooleanAdapter.toJson(writer, value_.segments)

    writer.name("lookalikeModels")
    this.nullableMapOfStringMapOfStringMapOfStringDoubleAdapter.toJson(writer, value_.lookalikeModels)

    writer.endObject()
  }
}
