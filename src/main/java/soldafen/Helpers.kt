/*
 * Short extension properties that cast a JSON element to an object or array, or read a primitive's
 * text or number; each throws when the element has another shape or the text is not a valid
 * number.
 */
package soldafen

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

val JsonElement.obj: JsonObject get() = jsonObject
val JsonElement.arr: JsonArray get() = jsonArray
/**
 * content is the raw text of any primitive, so the number 42 yields "42" here, while pint would
 * fail on non-numeric text.
 */
val JsonElement.pstr: String get() = jsonPrimitive.content
val JsonElement.pint: Int get() = jsonPrimitive.int
val JsonElement.plong: Long get() = jsonPrimitive.long
val JsonElement.pfloat: Float get() = jsonPrimitive.float
val JsonElement.pdouble: Double get() = jsonPrimitive.double
