package com.seldaro.ai.engine

import java.util.Locale

/**
 * On-disk weight container format, identified from the **URL extension** before a download.
 *
 * @property extension The file extension that identifies this format (without the dot).
 * @property magic Leading magic bytes that identify this format once the file is on disk, or null
 *  when none are used for this format.
 */
enum class WeightFormat(val extension: String, val magic: ByteArray?) {
    /** llama.cpp / Ollama GGUF. */
    GGUF("gguf", byteArrayOf()),

    /** ONNX. */
    ONNX("", null),

    /** Hugging Face safetensors. */
    SAFETENSORS("safetensors", null);

    companion object {
        /**
         * Detects the format from a URL's filename extension, or null when the extension is not one
         * of the known weight formats. Query string, fragment, and path are ignored — only the
         * final path segment's extension matters.
         */
        fun fromUrl(url: String): WeightFormat? {
            val filename = url
                .substringBefore('?')
                .substringBefore('#')
                .substringAfterLast('/')
            val ext = filename.substringAfterLast('.', "").lowercase(Locale.ROOT)
            return WeightFormat.entries.firstOrNull { it.extension == ext }
        }
    }
}
