/*
 * Runs GroqProvider against fixed SSE bodies. One is a leading delta whose content is JSON null.
 * The other is a tool-call stream ending with a tool_calls finish and the [DONE] marker.
 */
package com.seldaro.ai.ai

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class GroqProviderTest {

    /**
     * Here content is the JSON literal null, not a string. The test expects it to add no text at
     * all, not the word null.
     */
    private val nullContent = "data: " + """{"choices":[{"delta":{"role":"assistant","content":null},"finish_reason":null}]}""" + "\n\n"
    private val toolStream = listOf(
        """{"choices":[{"delta":{"tool_calls":[{"index":0,"id":"c1","function":{"name":"read","arguments":"{}"}}]},"finish_reason":null}]}""",
        """{"choices":[{"delta":{},"finish_reason":"tool_calls"}]}""",
        "[DONE]",
    ).joinToString("") { "data: $it\n\n" }

    @Test
    fun `a null content shows no text`() = runBlocking {
        TestHttp { ex -> ex.reply(200, nullContent + toolStream, "text/event-stream") }.use { http ->
            val provider = GroqProvider(MemoryCredentials("groq_api_key" to "k"), http.client)
            val chunks = provider.chat("llama-3.3-70b-versatile", listOf(ChatMessage.User("hi")), emptyList()).toList()
            assertEquals("", chunks.joinToString("") { it.content })
            assertEquals("read", chunks.last().toolCalls!!.single().function.name)
        }
    }

    @Test
    fun `a caller that stops at the done chunk gets it from one request`() = runBlocking {
        var calls = 0
        // calls counts HTTP requests made to the server.
        TestHttp { ex -> calls++; ex.reply(200, toolStream, "text/event-stream") }.use { http ->
            val provider = GroqProvider(MemoryCredentials("groq_api_key" to "k"), http.client)
            // first { it.done } cancels the flow once the done chunk arrives. That chunk must
            // already carry the tool call, and a count of one shows no retry was sent.
            val done = provider.chat("llama-3.3-70b-versatile", listOf(ChatMessage.User("hi")), emptyList()).first { it.done }
            assertEquals("read", done.toolCalls!!.single().function.name)
            assertEquals(1, calls)
        }
    }
}
