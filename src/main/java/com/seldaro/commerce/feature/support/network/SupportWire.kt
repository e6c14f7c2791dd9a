/*
 * Translates support-ticket data between server and SDK shapes: it reads an envelope's status and
 * message, maps status tokens both ways, and renames ticket fields. remapTicketJson uses
 * statusToSdk for the status field, so token changes must stay consistent between the two.
 */
package com.seldaro.commerce.feature.support.network

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object SupportWire {
    /**
     * Compared case-sensitively, so any other, missing or null status is not success.
     */
    const val STATUS_SUCCESS = "SUCCESS"

    fun isSuccessEnvelope(obj: JsonObject): Boolean =
        obj["status"]?.jsonPrimitive?.contentOrNull == STATUS_SUCCESS

    /**
     * A missing or JSON null status yields an empty string, while a non-primitive status throws
     * from jsonPrimitive.
     */
    fun envelopeStatus(obj: JsonObject): String =
        obj["status"]?.jsonPrimitive?.contentOrNull.orEmpty()

    fun envelopeMessage(obj: JsonObject): String =
        obj["message"]?.jsonPrimitive?.contentOrNull.orEmpty()

    /** SDK status -> server status token. */
    fun statusToServer(status: String): String = when (status) {
        "WAITING_ON_CUSTOMER" -> "AWAITING_CUSTOMER"
        else -> status
    }

    /** Server status token -> SDK status. */
    fun statusToSdk(status: String): String = when (status) {
        "NEW", "REOPENED" -> "OPEN"
        "AWAITING_CUSTOMER" -> "WAITING_ON_CUSTOMER"
        else -> status
    }

    /** Rewrites the server ticket JSON onto the SDK DTO's field names. */
    fun remapTicketJson(server: JsonObject): JsonObject = buildJsonObject {
        // For example, status NEW becomes OPEN, and an object or null status becomes an empty
        // string.
        server.forEach { (key, value) ->
            when (key) {
                "userId" -> put("customerId", value)
                "reporterName" -> put("customerName", value)
                "reporterEmail" -> put("customerEmail", value)
                "status" -> put("status", JsonPrimitive(statusToSdk((value as? JsonPrimitive)?.contentOrNull.orEmpty())))
                else -> put(key, value)
            }
        }
    }
}
