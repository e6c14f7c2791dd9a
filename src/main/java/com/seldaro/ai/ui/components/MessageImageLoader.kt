package com.seldaro.ai.ui.components

import com.seldaro.ai.model.MessageImage

/** Loads the Base64 content of a message image. */
fun interface MessageImageLoader { suspend fun load(image: MessageImage): String? }
