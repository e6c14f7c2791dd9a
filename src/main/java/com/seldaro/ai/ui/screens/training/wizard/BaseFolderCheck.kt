package com.seldaro.ai.ui.screens.training.wizard

/**
 * Pure check for a local base-model folder: it must carry a `config.json`, `*.safetensors` weights and a tokenizer — a `.gguf`-only folder cannot be trained.
 *
 * This reads only file names, never a file's contents.
 */
internal object BaseFolderCheck {

    /**
     * Returns the human-readable lines for what this base folder is missing (empty = the folder looks trainable).
     *
     * @param fileNames the file names in the base-model folder
     * @return one readable line per missing requirement
     */
    fun missing(fileNames: List<String>): List<String> {
        // Matching is exact and case-sensitive, so "CONFIG.JSON" or "w.SafeTensors" would not
        // count.
        val names = fileNames.toSet()
        val problems = mutableListOf<String>()
        if ("config.json" !in names) problems += "config.json"
        if (names.none { it.endsWith(".safetensors") }) problems += "*.safetensors weights"
        if ("tokenizer.json" !in names && "tokenizer.model" !in names) problems += "tokenizer.json or tokenizer.model"
        // A GGUF-only folder gets this hint on top of the missing-weights line. An empty list
        // reports the three requirements but no hint.
        if (names.any { it.endsWith(".gguf") } && names.none { it.endsWith(".safetensors") }) {
            problems += "(this looks like a GGUF folder — GGUF files cannot be trained; import the HF checkpoint)"
        }
        return problems
    }
}
