/*
 * Supplies image content by returning each MessageImage's own base64 value directly.
 */
package com.seldaro.ai.ui.components

import com.seldaro.ai.model.MessageImage

internal object ResidentImageLoader : MessageImageLoader {
    override suspend fun load(image: MessageImage) = image.base64
}
