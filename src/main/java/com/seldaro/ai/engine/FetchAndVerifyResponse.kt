/*
 * Turns one HTTP response into a FetchOutcome. A non-success status fails at once. Otherwise the
 * body streams through writeDownloadedBody on the IO dispatcher, which writes target, feeds the
 * digest and reports progress through emit. Length, magic bytes and SHA-256 are then checked in
 * that order. The first failure returns, and Success comes only after all three pass.
 */
package com.seldaro.ai.engine

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Validate the HTTP response, stream its body to [target], and check size +
 * SHA-256 + magic bytes against [request].
 */
internal suspend fun fetchAndVerifyResponse(
    response: HttpResponse,
    url: String,
    request: ModelInstallRequest,
    expectedSha: String,
    target: File,
    emit: suspend (ModelDownloadState) -> Unit,
): AndroidLocalModelManager.FetchOutcome {
    if (!response.status.isSuccess()) {
        val code = response.status.value
        // 429 and 503 map to RateLimited, and any other non-success code maps to HttpStatus.
        val failure = when (code) {
            429, 503 -> DownloadFailure.RateLimited
            else -> DownloadFailure.HttpStatus
        }
        return AndroidLocalModelManager.FetchOutcome.Failed("HTTP $code from $url", failure)
    }

    // Falls back to the request's declared size when the header is absent, and a non-positive
    // value skips the truncation check below.
    val contentLength = response.contentLength() ?: request.sizeBytes
    val digest = MessageDigest.getInstance("SHA-256")

    val downloaded = response.bodyAsChannel().let { channel ->
        withContext(Dispatchers.IO) {
            writeDownloadedBody(target, channel, digest, emit, contentLength)
        }
    }

    if (contentLength > 0L && downloaded.bytes < contentLength) {
        return AndroidLocalModelManager.FetchOutcome.Failed(
            "Stream ended at ${downloaded.bytes} of $contentLength bytes",
            DownloadFailure.Transport,
        )
    }

    request.format.magic?.let { magic ->
        val head = downloaded.head
        // A missing or shorter head counts as invalid rather than a partial match.
        val valid = head != null && head.size >= magic.size &&
            magic.indices.all { i -> head[i] == magic[i] }
        if (!valid) {
            return AndroidLocalModelManager.FetchOutcome.Failed(
                "Body is not a ${request.format.extension.uppercase()} file (bad magic bytes)",
                DownloadFailure.Unsupported,
            )
        }
    }

    val actualSha = AndroidLocalModelManager.toHex(digest.digest())
    // Compared case-insensitively, so the hex case of expectedSha does not matter.
    if (!actualSha.equals(expectedSha, ignoreCase = true)) {
        return AndroidLocalModelManager.FetchOutcome.Failed(
            "SHA-256 mismatch for '${request.modelId}': expected $expectedSha, got $actualSha",
            DownloadFailure.Integrity,
        )
    }

    return AndroidLocalModelManager.FetchOutcome.Success
}
