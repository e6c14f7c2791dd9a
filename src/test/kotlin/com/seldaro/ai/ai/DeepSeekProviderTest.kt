/*
 * Shows that DeepSeekProvider.chat emits its first chunk as soon as one SSE event arrives, while
 * the server still holds the response open. It also shows that stopping the flow after that chunk
 * does not lead to a second request.
 */
package com.seldaro.ai.ai

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

class DeepSeekProviderTest {

    @Test
    fun `the first chunk arrives while the stream is still open, and stopping there sends no retry`() = runBlocking {
        val release = CountDownLatch(1)
        var calls = 0
        TestHttp { ex ->
            calls++
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            // A length of 0 makes the response chunked, so the event can be flushed without the
            // body being complete.
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.write("data: {\"choices\":[{\"delta\":{\"reasoning_content\":\"Thinking\"}}]}\n\n".toByteArray())
            ex.responseBody.flush()
            // The handler blocks here, keeping the stream open, until the finally block releases
            // it or 10 s pass. runCatching absorbs the write failing after the client has gone.
            release.await(10, TimeUnit.SECONDS)
            runCatching { ex.responseBody.write("data: [DONE]\n\n".toByteArray()) }
        }.use { http ->
            try {
                val provider = DeepSeekProvider(MemoryCredentials("deepseek_api_key" to "k"), http.client)
                val first = withTimeout(5_000) {
                    provider.chat("deepseek-reasoner", listOf(ChatMessage.User("hi")), emptyList()).first()
                }
                // A delta that carries only reasoning_content is expected to give the first chunk
                // empty content.
                assertEquals("", first.content)
                assertEquals(1, calls)
            } finally {
                // Releasing in finally frees the server thread even when an assertion fails, so
                // close can stop the server.
                release.countDown()
            }
        }
    }
}
