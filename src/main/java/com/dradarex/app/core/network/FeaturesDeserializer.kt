/*
 * Turns a JSON features array into strings for EntitlementDto's features property, one string per
 * element in input order.
 */
package com.dradarex.app.core.network

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

// Features may arrive as plain strings or as objects carrying a "label" or "name".
class FeaturesDeserializer : JsonDeserializer<List<String>> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): List<String> {
        // Null or non-array input gives an empty list, so a lone string or object in place of an
        // array is dropped.
        if (json == null || !json.isJsonArray) return emptyList()
        val out = mutableListOf<String>()
        json.asJsonArray.forEach { el ->
            when {
                // Primitives use asString, so the number 3 becomes "3".
                el.isJsonPrimitive -> out += el.asString
                el.isJsonObject -> {
                    val o = el.asJsonObject
                    when {
                        // label is checked before name; an object with neither, like {"id":1}, is
                        // kept as its JSON text.
                        o.has("label") && !o.get("label").isJsonNull -> out += o.get("label").asString
                        o.has("name") && !o.get("name").isJsonNull -> out += o.get("name").asString
                        else -> out += o.toString()
                    }
                }
                else -> out += el.toString()
            }
        }
        return out
    }
}
