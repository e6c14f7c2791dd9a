package com.seldaro.communication.task.viewModel

/** Load from storage for the given generation and user. */
internal suspend fun TaskViewModel.retrieveLoad(generation: Long, userId: String) {
    // Generation and userId are forwarded unchanged to loadFromStorage.
    loadFromStorage(generation, userId)
}
