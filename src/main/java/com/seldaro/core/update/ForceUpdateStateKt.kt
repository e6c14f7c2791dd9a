@file:JvmName("ForceUpdateStateKt")

package com.seldaro.core.update

import androidx.compose.runtime.staticCompositionLocalOf
import com.seldaro.core.network.AppJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Composition local carrying the current force-update signal; null by default. */
val LocalForceUpdate = staticCompositionLocalOf<ForceUpdate?> { null }

/**
 * Builds a [ForceUpdate] from an error response body, accepting either camelCase or snake_case
 * keys. Falls back to empty fields and the default message if the body can't be read.
 */
fun forceUpdateFromErrorBody(body: String): ForceUpdate = try {
    // Throws on malformed JSON or when the top level isn't an object; both cases land in the catch
    // below.
    val obj = AppJson.json.parseToJsonElement(body).jsonObject
    ForceUpdate(
        minVersion = obj.str("minVersion", "min_version").orEmpty(),
        currentVersion = obj.str("currentVersion", "current_version").orEmpty(),
        storeUrl = obj.str("storeUrl", "store_url").orEmpty(),
        message = obj.str("message") ?: "A new version is required to continue.",
    )
} catch (e: Exception) {
    // Any parse failure still yields a signal, with empty fields and the default message, so
    // callers always get a prompt to show.
    ForceUpdate(minVersion = "", currentVersion = "", storeUrl = "")
}

// First present key wins; a non-primitive value throws and is handled by the caller.
private fun JsonObject.str(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { this[it]?.jsonPrimitive?.content }
