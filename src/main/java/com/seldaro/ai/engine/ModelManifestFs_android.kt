/*
 * Answers simple file-system questions about model weights through java.io.File.
 */
package com.seldaro.ai.engine

fun fileExists(path: String): Boolean {
    return java.io.File(path).isFile
}

fun fileSize(path: String): Long {
    return java.io.File(path).length()
}

fun findFirstWeightFile(dir: String): String? {
    val d = java.io.File(dir)
    if (!d.isDirectory) return null
    val exts = setOf("gguf", "onnx", "bin", "safetensors")
    // Takes the first match in listing order, which is unspecified, and gives null when listing
    // fails or nothing matches.
    return d.listFiles()
        ?.firstOrNull { it.isFile && it.extension.lowercase() in exts }
        ?.absolutePath
}
