/*
 * Converts Date values to and from JSON strings in the pattern yyyy-MM-dd'T'HH:mm:ss, always
 * interpreted in UTC; DSMUtils.getGson registers it for Date. Output carries a literal trailing
 * "Z" and no milliseconds.
 */
package com.dalvoza.androidsdk.core.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Internal class, which is used to maintain the dates and exclude timezone id
 */
class DateGsonConverter : JsonSerializer<Date>, JsonDeserializer<Date> {
    /**
     * One formatter per converter instance, pinned to UTC and the US locale so results do not
     * depend on device settings.
     */
    private val DATE_FORMAT: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).also {
            it.timeZone = TimeZone.getTimeZone("UTC")
        }

    override fun serialize(
        src: Date?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        return JsonPrimitive(DATE_FORMAT.format(src ?: "") + "Z")
    }

    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Date? {
        return try {
            // DateFormat.parse reads only the pattern's fields, so a trailing "Z" is ignored.
            // Null, empty or malformed input is rethrown as JsonParseException.
            DATE_FORMAT.parse(json?.asString ?: "")
        } catch (exp: Exception) {
            throw JsonParseException(exp)
        }
    }
}
