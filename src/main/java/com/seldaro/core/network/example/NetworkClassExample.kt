package com.seldaro.core.network.example

import com.seldaro.core.error.ApiError
import com.seldaro.core.error.apiError

/**
 * Documentation-only usage of [ExampleNetwork]: creates an item, branches on
 * the possible [ApiError]s, then retrieves an item and checks for a 404.
 */
suspend fun example(network: ExampleNetwork) {
    val result = network.create(CreateExampleRequest("demo", 42))
    // The else branch catches any ApiError not matched above, so every failure reaches a handler.
    result.fold(
        onSuccess = { println("created ${it.id}") },
        onFailure = { error ->
            when (error) {
                is ApiError.Auth -> Unit // navigate to login
                is ApiError.Validation -> Unit // show per-field error
                is ApiError.NotFound -> Unit // show empty state
                is ApiError.Timeout -> Unit // show retry
                is ApiError.Network -> Unit // show offline
                is ApiError.Server -> Unit // show generic error
                else -> Unit // show generic error
            }
        }
    )

    val one = network.retrieve("xyz")
    // The 404 check relies on the error type from apiError(), not on a status code.
    val notFound = one.apiError() is ApiError.NotFound
}
