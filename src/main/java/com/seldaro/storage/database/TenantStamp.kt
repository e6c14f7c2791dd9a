package com.seldaro.storage.database

import com.seldaro.core.network.AppJson

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

/**
 * The single place that knows how documents are stamped with the owning tenant/app:
 *  - encoded objects get `appId` injected when they don't carry one, and
 *  - a value that is *already* stamped is never overwritten, so an explicit `appId` always wins.
 */
object TenantStamp {
    const val KEY = "appId"

    private val json: Json = AppJson.json

    /** Returns the `appId` already present on [value]'s encoded form, or "" if absent or unreadable. */
    fun <T> appIdOf(value: T, serializer: KSerializer<T>): String = try {
        // Non-object encodings make jsonObject throw, so they also yield "".
        json.encodeToJsonElement(serializer, value).jsonObject[KEY]?.jsonPrimitive
            ?.content.orEmpty()
    } catch (_: Exception) { "" }

    /**
     * A [JsonTransformingSerializer] over [base] that injects `appId` (from [appIdProvider]) into
     * the encoded object whenever the value doesn't already carry one. Deserialization is
     * passed through unchanged.
     */
    fun <T> stampingSerializer(
        base: KSerializer<T>,
        appIdProvider: () -> String = { TenantScope.activeAppId() },
    ): KSerializer<T> = object : JsonTransformingSerializer<T>(base) {
        override fun transformSerialize(element: JsonElement): JsonElement {
            // Arrays and primitives have nowhere to hold a key, so they pass through unstamped.
            if (element !is JsonObject) return element
            val existing = element[KEY]?.jsonPrimitive?.content
            // An empty appId counts as absent and gets stamped.
            if (!existing.isNullOrEmpty()) return element // explicit appId always wins
            val appId = appIdProvider()
            if (appId.isEmpty()) return element // no active app id
            // Example: {"name":"x"} with active id "a1" becomes {"name":"x","appId":"a1"}.
            return JsonObject(element + (KEY to JsonPrimitive(appId)))
        }
    }
}
