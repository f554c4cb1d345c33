package com.dalnedor.merchant.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.Date
import java.util.regex.Pattern

/**
 * Reads and writes dates in the .NET JSON form that the web service uses: "/Date(1735689600000)/",
 * milliseconds since the epoch in UTC, optionally followed by the sender's offset, such as
 * "/Date(1735689600000+0100)/". The offset does not change the instant.
 */
class GsonHelper {

    inner class DotNetDateDeserializer : JsonDeserializer<Date> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date? {
            val text = json.asString
            if (text.isEmpty()) return null
            val matcher = DOT_NET_DATE.matcher(text)
            if (!matcher.matches()) throw JsonParseException("Not a .NET date: $text")
            return Date(matcher.group(1)!!.toLong())
        }
    }

    inner class DotNetDateSerializer : JsonSerializer<Date> {
        override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            return JsonPrimitive("/Date(${src.time})/")
        }
    }

    companion object {
        private val DOT_NET_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/")
    }
}
