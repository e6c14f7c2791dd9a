package com.seldaro.ai.indexer

import com.seldaro.ai.model.IndexedDirectory

/**
 * Walk the live filesystem, return paths whose metadata changed since last
 * index and paths that no longer exist.
 */
internal suspend fun FileIndexer.detectChangedPaths(directory: IndexedDirectory): Set<String> {
	val rootPath = directory.path
	// A missing root returns nothing, so earlier indexed files are not reported as gone.
	if (!fileSystem.fileExists(rootPath)) return emptySet()

	val diskFiles = walkDirectoryFiltered(rootPath)
	val previous = repository.existingFileMeta(directory.id)
	val changed = mutableSetOf<String>()
	val seen = mutableSetOf<String>()

	diskFiles.forEach { entry ->
		seen.add(entry.path)
		val prev = previous[entry.path]
		// Only size and modified time are compared, so content edits that keep both are missed.
		if (prev == null || prev.sizeBytes != entry.sizeBytes || prev.modifiedDate != entry.lastModified) {
			changed.add(entry.path)
		}
	}
	// Anything we indexed before but didn't see this run = deleted or excluded.
	previous.keys.forEach { if (it !in seen) changed.add(it) }
	return changed
}
