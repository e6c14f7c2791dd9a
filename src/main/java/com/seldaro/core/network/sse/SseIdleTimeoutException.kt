package com.seldaro.core.network.sse

import java.io.IOException

/**
 * Thrown by [SseClient] when no line arrives within [idleTimeoutMs] — a sign the stream
 * has stopped being kept alive by the server even though nothing explicit (a server
 * error or an actual socket EOF) was returned.
 */
class SseIdleTimeoutException(
    idleTimeoutMs: Long,
    cause: Throwable? = null,
) : IOException(
    "SSE stream idle for more than ${idleTimeoutMs}ms — treating connection as dead",
    cause,
)
