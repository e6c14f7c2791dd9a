/*
 * Keeps one AppViewModel per key set across recompositions and clears each instance when its
 * effect is disposed.
 */
package com.seldaro.ui.component.lifecycle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

import com.seldaro.core.app.AppViewModel

/**
 * Call [AppViewModel.onCleared] when the screen leaves composition.
 */
@Composable
inline fun <reified T : AppViewModel> rememberViewModel(vararg keys: Any, crossinline factory: () -> T): T {
    val viewModel = remember(*keys) { factory() }
    // The effect is keyed on the instance, so a key change disposes it and clears the replaced
    // model.
    DisposableEffect(viewModel) { onDispose { viewModel.onCleared() } }
    return viewModel
}

/** Safe variant — returns a failed [Result] if [factory] throws. */
@Composable
inline fun <reified T : AppViewModel> rememberViewModelSafe(vararg keys: Any, crossinline factory: () -> T): Result<T> {
    val result = remember(*keys) { runCatching { factory() } }
    // Only a success registers the clearing effect; a cached failure stays until a key changes and
    // reruns the factory.
    result.getOrNull()?.let { vm -> DisposableEffect(vm) { onDispose { vm.onCleared() } } }
    return result
}
