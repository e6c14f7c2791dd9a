/*
 * Runs MistralProvider against a local server that routes by path: key checks and model listing go
 * to /v1/models, and chat goes to /v1/chat/completions. The tests also cover a retry after a 503,
 * failure on a 400, and getting exactly one done chunk when a tool_calls finish is followed by
 * [DONE].
 */
package com.seldaro.ai.ai

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MistralProviderTest {

    /**
     * The text arrives as "Hel" and "lo". The index-0 arguments arrive as {"p": and 1}, so joined
     * they parse to {"p":1}, which the first test reads back as "1".
     */
    private val stream = listOf(
        """{"choices":[{"delta":{"content":"Hel"}}]}""",
        """{"choices":[{"delta":{"content":"lo"}}]}""",
        """{"choices":[{"delta":{"tool_calls":[{"index":0,"id":"c1","function":{"name":"read","arguments":"{\"p\":"}}]}}]}""",
        """{"choices":[{"delta":{"tool_calls":[{"index":0,"function":{"arguments":"1}"}}]}}]}""",
        "[DONE]",
    ).joinToString("") { "data: $it\n\n" }

    @Test
    fun `streams a chat turn, validates the key and lists models`() = runBlocking {
        TestHttp { ex ->
            when (ex.requestURI.path) {
                "/v1/models" -> ex.reply(if (ex.requestHeaders.getFirst("Authorization") == "Bearer good") 200 else 401, "{}")
                "/v1/chat/completions" -> {
                    // The chat request body is expected to ask for streaming.
                    assertTrue(ex.requestText().contains("\"stream\":true"))
                    ex.reply(200, stream, "text/event-stream")
                }
            }
        }.use { http ->
            val provider = MistralProvider(MemoryCredentials("mistral_api_key" to "good"), http.client)
            assertEquals(ValidationResult.Success, provider.validateApiKey("good"))
            assertEquals(ValidationResult.Failure("Invalid API key", isTransient = false), provider.validateApiKey("bad"))
            // The server answers /v1/models with only {}, so mistral-large-latest cannot come from
            // that response body.
            assertTrue(provider.listModels().any { it.id == "mistral-large-latest" })

            val chunks = provider.chat("mistral-large-latest", listOf(ChatMessage.User("hi")), emptyList()).toList()
            assertEquals("Hello", chunks.joinToString("") { it.content })
            val last = chunks.last()
            assertTrue(last.done)
            assertEquals("read", last.toolCalls!!.single().function.name)
            assertEquals("1", last.toolCalls!!.single().function.arguments["p"].toString())
        }
    }

    @Test
    fun `retries a 503 before any content and fails on a 400`() = runBlocking {
        var calls = 0
        TestHttp { ex ->
            calls++
            when {
                ex.requestText().contains("bad-model") -> ex.reply(400, """{"message":"unknown model"}""")
                // With seed = 7, the first request gets a 503 and the second gets the stream, so
                // the text is the [Retrying...] notice followed by Hello. The later bad-model
                // request is the third call and is caught by the 400 branch above.
                calls == 1 -> ex.reply(503, "{}")
                else -> ex.reply(200, stream, "text/event-stream")
            }
        }.use { http ->
            val provider = MistralProvider(MemoryCredentials("mistral_api_key" to "k"), http.client)
            val chunks = provider.chat("m", listOf(ChatMessage.User("hi")), emptyList(), seed = 7).toList()
            assertEquals("[Retrying...]", chunks.first().content)
            assertEquals("[Retrying...]Hello", chunks.joinToString("") { it.content })

            // A 400 is expected to end the flow with ProviderError.BadResponse, holding the status
            // and the body's message, rather than a retry notice.
            val error = runCatching { provider.chat("bad-model", listOf(ChatMessage.User("hi")), emptyList(), seed = null).toList() }
                .exceptionOrNull()
            assertEquals(ProviderError.BadResponse(400, "unknown model"), error)
        }
    }

    @Test
    fun `a tool_calls finish followed by the end marker gives one done chunk`() = runBlocking {
        val toolStream = listOf(
            """{"choices":[{"delta":{"tool_calls":[{"index":0,"id":"c1","function":{"name":"read","arguments":"{}"}}]}}]}""",
            """{"choices":[{"delta":{},"finish_reason":"tool_calls"}]}""",
            "[DONE]",
        ).joinToString("") { "data: $it\n\n" }
        TestHttp { ex -> ex.reply(200, toolStream, "text/event-stream") }.use { http ->
            val provider = MistralProvider(MemoryCredentials("mistral_api_key" to "k"), http.client)
            // Both the tool_calls finish and [DONE] could mark the end of the turn. Filtering on
            // done and then calling single() fails if the provider emits two done chunks.
            val done = provider.chat("mistral-large-latest", listOf(ChatMessage.User("hi")), emptyList()).toList().filter { it.done }
            assertEquals("read", done.single().toolCalls!!.single().function.name)
        }
    }
}
