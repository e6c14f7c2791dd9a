package com.seldaro.communication.realtime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Decodes the raw bodies of inbound chat frames into concrete typed
 * values a store can apply directly.
 *
 * Decoding is lenient — a malformed payload yields `null` from [parse]
 * and missing/extra keys are tolerated.
 */
object ChatFrames {

    /** New-message frame. */
    data class NewMessage(
        val conversationId: String,
        val messageId: String,
        val senderId: String,
        val clientMessageId: String,
        val contentType: String,
        val preview: String?,
        val sentTime: String,
        val conversationUpdatedAt: String,
    )

    /** Message-read frame. */
    data class MessageRead(
        val conversationId: String,
        val readerId: String,
        val upToMessageId: String,
        val readTime: String,
    )

    /** Message-deleted frame. */
    data class MessageDeleted(
        val conversationId: String,
        val messageId: String,
    )

    /** User online / offline frame. */
    data class Presence(
        val userId: String,
        val isOnline: Boolean,
        /** Epoch-milliseconds watermark. */
        val lastSeen: Long,
    )

    /**
     * Extra keys in a frame are skipped instead of failing the decode; lenient mode also accepts
     * loosely formatted JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** Parses a JSON string into an object, or `null` when blank, malformed or not an object. */
    fun parse(payload: String?): JsonObject? {
        // Null or whitespace-only input returns null without calling the parser.
        if (payload.isNullOrBlank()) return null
        return try {
            val element = json.parseToJsonElement(payload)
            // Well-formed JSON that is an array or a bare value also yields null.
            element as? JsonObject
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Never throws. A null payload or a missing or JSON-null field becomes an empty string; only
     * preview stays null.
     */
    fun newMessage(payload: JsonObject?): NewMessage = NewMessage(
        conversationId = payload.text("conversationId"),
        messageId = payload.text("messageId"),
        senderId = payload.text("senderId"),
        clientMessageId = payload.text("clientMessageId"),
        contentType = payload.text("contentType"),
        preview = payload.textOrNull("preview"),
        sentTime = payload.text("sentTime"),
        conversationUpdatedAt = payload.text("conversationUpdatedAt"),
    )

    fun messageRead(payload: JsonObject?): MessageRead = MessageRead(
        conversationId = payload.text("conversationId"),
        readerId = payload.text("readerId"),
        upToMessageId = payload.text("upToMessageId"),
        readTime = payload.text("readTime"),
    )

    fun messageDeleted(payload: JsonObject?): MessageDeleted = MessageDeleted(
        conversationId = payload.text("conversationId"),
        messageId = payload.text("messageId"),
    )

    /**
     * lastSeen tries "lastSeen", then "timestamp", then 0 when neither holds a whole number.
     */
    fun presence(payload: JsonObject?, isOnline: Boolean): Presence = Presence(
        userId = payload.text("userId"),
        isOnline = isOnline,
        lastSeen = payload.millis("lastSeen") ?: payload.millis("timestamp") ?: 0L,
    )

    /** The string-or-number primitive at [key], if any. */
    private fun JsonObject?.primitive(key: String): JsonPrimitive? =
        this?.get(key) as? JsonPrimitive

    /**
     * JSON null gives null. A number gives its text, so 42 reads as "42".
     */
    private fun JsonObject?.textOrNull(key: String): String? =
        primitive(key)?.contentOrNull

    /** Required text: absent/JSON-null ⇒ empty string; use [textOrNull]
     *  for genuinely-optional fields. */
    private fun JsonObject?.text(key: String): String =
        textOrNull(key) ?: ""

    private fun JsonObject?.millis(key: String): Long? {
        val primitive = primitive(key) ?: return null
        // A native integer is taken first; otherwise a string such as " 1700 " trims to 1700.
        // Fractions like 1.5 give null.
        primitive.longOrNull?.let { return it }
        // Tolerate a number delivered as a JSON string.
        return primitive.contentOrNull?.trim()?.toLongOrNull()
    }
}
