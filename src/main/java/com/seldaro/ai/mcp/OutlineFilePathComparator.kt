/*
 * Orders file list results ascending by relative path, using case-sensitive String comparison.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.model.FileListResult

@PublishedApi internal class OutlineFilePathComparator : Comparator<FileListResult> { override fun compare(a: FileListResult, b: FileListResult) = a.relativePath.compareTo(b.relativePath) }
