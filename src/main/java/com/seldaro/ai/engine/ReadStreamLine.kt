package com.seldaro.ai.engine

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readLineStrict

/** Read one line off the response stream, up to 16 MB. A null value in the result marks the
 *  end of the stream. */
internal suspend fun readStreamLine(body: ByteReadChannel): StreamLine =
    StreamLine(body.readLineStrict(16L * 1024 * 1024))
