/*
 * Writes new values into Compose MutableState holders for the architecture screen's file list,
 * selected file, dependency lists, dead-code results, type relations, children, symbol results and
 * query and filter strings. Each helper assigns straight to the holder without checking or
 * transforming the value, so the caller decides the order of updates.
 */
@file:JvmName("ArchitectureScreenKt")

package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.model.DeadCodeResult
import com.seldaro.ai.model.DependencyResult
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.SymbolSearchResult
import com.seldaro.ai.model.TypeChildResult
import com.seldaro.ai.model.TypeRelationResult

// This file is part of the ArchitectureScreen top-level functions. It holds the small
// state-setter helpers that the architecture screens use to update their remembered values.

private fun setArchitectureFileList(fileList: MutableState<List<FileListResult>>, value: List<FileListResult>) {
    // For Compose snapshot state, assigning `.value` swaps in the whole list, and composables
    // reading it are scheduled to recompose.
    fileList.value = value
}

private fun setSelectedFile(selectedFile: MutableState<FileListResult?>, value: FileListResult) {
    // The parameter is non-null, so this helper can change the selection but never clear it back
    // to null.
    selectedFile.value = value
}

private fun setDependencies(dependencies: MutableState<List<DependencyResult>>, value: List<DependencyResult>) {
    dependencies.value = value
}

/**
 * Dependents and dependencies share one element type, so the caller must pick the setter matching
 * the direction.
 */
private fun setDependents(dependents: MutableState<List<DependencyResult>>, value: List<DependencyResult>) {
    dependents.value = value
}

private fun setDeadCodeList(deadCodeList: MutableState<List<DeadCodeResult>>, value: List<DeadCodeResult>) {
    deadCodeList.value = value
}

private fun setArchitectureQuery(query: MutableState<String>, value: String) {
    query.value = value
}

private fun setTypeQuery(typeQuery: MutableState<String>, value: String) {
    typeQuery.value = value
}

private fun setRelations(relations: MutableState<List<TypeRelationResult>>, value: List<TypeRelationResult>) {
    relations.value = value
}

private fun setChildren(children: MutableState<List<TypeChildResult>>, value: List<TypeChildResult>) {
    children.value = value
}

private fun setSymbolResults(symbolResults: MutableState<List<SymbolSearchResult>>, value: List<SymbolSearchResult>) {
    symbolResults.value = value
}

private fun setDeadCodeFilter(deadCodeFilter: MutableState<String>, value: String) {
    deadCodeFilter.value = value
}

/**
 * This query string is held apart from the dead-code filter above.
 */
private fun setDeadCodeQuery(deadCodeQuery: MutableState<String>, value: String) {
    deadCodeQuery.value = value
}
