/*
 * Lists the four shapes an import source can take.
 */
package com.seldaro.ai.ui.screens.training.components

enum class ImportShape {
    GGUF_FILE,
    HF_FOLDER,
    MLX_FOLDER,
    UNKNOWN,
}
