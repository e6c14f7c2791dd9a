/*
 * Orders file list results by relative path, ascending, using case-sensitive String comparison.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.model.FileListResult

@PublishedApi internal class FileRelativePathComparator : Comparator<FileListResult> { override fun compare(a: FileListResult, b: FileListResult) = a.relativePath.compareTo(b.relativePath) }
