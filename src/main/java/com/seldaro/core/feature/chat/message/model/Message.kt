/*
 * Holds one chat message as an immutable, serializable record: identifiers, content and its type,
 * Int status flags, and timestamps kept as strings.
 */
package com.seldaro.core.feature.chat.message.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional when
 * decoding, and a no-argument Message() is valid.
 */
@Serializable
data class Message(
    val userId: String = "",
    val conversationId: String = "",
    val messageId: Long = 0,
    val content: String = "",
    val contentType: String = "",
    val isUploaded: Int = 0,
    val isDownloaded: Int = 0,
    val isSent: Int = 0,
    val isReceived: Int = 0,
    val isRead: Int = 0,
    val isDeleted: Int = 0,
    val sentTime: String = "",
    val deliveredTime: String = "",
    val readTime: String = "",
    val clientMessageId: String = ""
) : BaseDataClass()
