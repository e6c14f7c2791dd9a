package com.seldaro.ai.model

import kotlin.uuid.Uuid

/**
 * Metadata for a single image stored with a message, given either as base64 data
 * or as a file path.
 */
data class MessageImage(
    val id: String = Uuid.random().toString(),
    val mediaType: String,
    val base64: String? = null,
    val filePath: String? = null,
    val byteSize: Long = 0
) {
    companion object {
        /** Byte count of the decoded data, derived from the base64 length and its '=' padding. */
        fun decodedSize(base64: String): Long {
            if (base64.isEmpty()) return 0
            // Padding can occupy only the final two characters.
            val padding = base64.takeLast(2).count { it == '=' }
            // Each 4 characters carry 3 bytes: 8 characters ending "==" give 6 − 2 = 4.
            return (base64.length.toLong() / 4) * 3 - padding
        }
    }
}
