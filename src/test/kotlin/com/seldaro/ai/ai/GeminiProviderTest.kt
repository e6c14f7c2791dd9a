/*
 * Feeds GeminiProvider one SSE event whose only candidate has finishReason SAFETY and no content.
 * The whole streamed text is expected to be the blocked-reply notice, and the last chunk must be
 * marked done.
 */
package com.seldaro.ai.ai

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GeminiProviderTest {

    @Test
    fun `a safety block without content tells the user the reply was blocked`() = runBlocking {
        val stream = "data: {\"candidates\":[{\"finishReason\":\"SAFETY\",\"index\":0}]}\n\n"
        TestHttp { ex -> ex.reply(200, stream, "text/event-stream") }.use { http ->
            val provider = GeminiProvider(http.client, MemoryCredentials("gemini_api_key" to "k"))
            val chunks = provider.chat("gemini-2.0-flash", listOf(ChatMessage.User("hi")), emptyList()).toList()
            assertEquals("[Response blocked by safety filter]", chunks.joinToString("") { it.content })
            assertTrue(chunks.last().done)
        }
    }
}
