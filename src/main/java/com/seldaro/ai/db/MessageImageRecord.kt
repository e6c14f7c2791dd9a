package com.seldaro.ai.db

/** Same fields as [Message_images]. */
data class MessageImageRecord(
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
