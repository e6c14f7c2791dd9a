/*
 * Pairs a file path with how many logged commits list it.
 */
package com.seldaro.ai.indexer

data class FileHotspot(val filePath: String, val changeCount: Int)
