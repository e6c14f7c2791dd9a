package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.JobFailure

/** Generic async slot so payloads load, cancel, and degrade independently. */
sealed interface Loadable<out T> {
    data object Idle : Loadable<Nothing>
    data object Loading : Loadable<Nothing>
    data class Ready<T>(val value: T) : Loadable<T>
    data class Failed(val failure: JobFailure) : Loadable<Nothing>

    /**
     * Idle, Loading and Failed all give null; match the variant to tell them apart.
     */
    val valueOrNull: T? get() = (this as? Ready<T>)?.value
}
