package com.seldaro.ai.db

/**
 * Image attachments for a message.
 *
 * The bytes live either in a file at [filePath] or inline as [base64].
 *
 * ordinal is the position within the message so ordering survives; a
 * message can carry several images.
 */
data class Message_images(
    val id: String,
    val messageId: String,
    val conversationId: String,
    val ordinal: Long,
    val mediaType: String,
    val byteSize: Long,
    val filePath: String?,
    val base64: String?,
    val createdAt: Long,
)
