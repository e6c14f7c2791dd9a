/*
 * Pairs an image id with its file path, which is non-null here, unlike Message_images.
 */
package com.seldaro.ai.db

data class MessageImagePathsForConversation(
    val id: String,
    val filePath: String,
)
