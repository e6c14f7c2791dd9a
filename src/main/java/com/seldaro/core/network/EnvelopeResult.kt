package com.seldaro.core.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger

/*
 * Response envelope helpers.
 *
 * Call sites should branch on the **inner** status ([status]) — a 200 response
 * is not necessarily success. Each data layer adapts an envelope type to
 * `Result<T>` via one mapper instead of re-expressing the inspection per call site.
 */

/**
 * Identity unless the envelope's status is `"ERROR"` (case-insensitive); in that
 * case a `Result.failure` carrying [ApiError.Server] whose `message` is the
 * provider's wording when one is given by [message], else `"Server reported <status>"`.
 * A transport/HTTP failure is passed through unchanged.
 */
fun <E> Result<E>.failOnErrorEnvelope(
    tag: String,
    method: String,
    status: (E) -> String?,
    message: (E) -> String? = { null },
): Result<E> {
    // Transport failures skip the status check; rewrapping keeps the original exception.
    exceptionOrNull()?.let { return Result.failure(it) }
    // A success holds an E, so the cast only restores the type that getOrNull widened to nullable.
    @Suppress("UNCHECKED_CAST")
    val envelope = getOrNull() as E
    val st = status(envelope)
    // Case-insensitive, so "error" and "Error" both fail; any other status, or null, counts as
    // success.
    if (st != null && st.uppercase() == "ERROR") {
        SeldaroLogger.e(tag, "$method: server envelope reported $st")
        // httpCode 200 records that HTTP succeeded and only the envelope reported failure.
        return Result.failure(
            ApiError.Server(
                code = "envelope_error",
                message = message(envelope) ?: "Server reported $st",
                httpCode = 200,
            ),
        )
    }
    return this
}

/**
 * Map an envelope result onto `Result<T>`: transport/HTTP failures pass through,
 * an `"ERROR"` inner status fails as in [failOnErrorEnvelope], and an envelope
 * with a null payload fails with [ApiError.Server] (`httpCode` 200, `code`
 * `"missing_payload"`) citing the provider's wording via [message], else
 * `"Server response carried no payload"`.
 */
fun <E, T> Result<E>.unwrapEnvelope(
    tag: String,
    method: String,
    status: (E) -> String?,
    message: (E) -> String? = { null },
    payload: (E) -> T?,
): Result<T> =
    failOnErrorEnvelope(tag, method, status, message).fold(
        onSuccess = { envelope ->
            val value = payload(envelope)
            if (value == null) {
                SeldaroLogger.e(tag, "$method: 2xx envelope with missing payload")
                // Reached only once the status check passed, so this is a non-error envelope whose
                // payload is null.
                Result.failure(
                    ApiError.Server(
                        code = "missing_payload",
                        message = message(envelope) ?: "Server response carried no payload",
                        httpCode = 200,
                    ),
                )
            } else {
                Result.success(value)
            }
        },
        onFailure = { Result.failure(it) },
    )
