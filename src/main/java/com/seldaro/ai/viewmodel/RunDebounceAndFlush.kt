/*
 * Suspending wrapper that runs the view model's debounce-and-flush step directly.
 */
package com.seldaro.ai.viewmodel

internal suspend fun runDebounceAndFlush(model: AppViewModel) {
    model.debounceAndFlush()
}
