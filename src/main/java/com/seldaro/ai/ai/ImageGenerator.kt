package com.seldaro.ai.ai

/**
 * A provider that can create an image from a text prompt.
 */
interface ImageGenerator {

    /** Whether this provider can currently generate images. */
    suspend fun canGenerateImages(): Boolean

    /**
     * Generate an image for [prompt] using [model].
     */
    suspend fun generateImage(prompt: String, model: String): GeneratedMedia

    /** Identifier of this generator. */
    val identifier: String
}
