/*
 * Checks that SeldaroHostedProvider joins streamed tool-call deltas by index. The id and name come
 * in the first delta and the path argument is split over two, so the last chunk must hold one call
 * with all three.
 */
package com.seldaro.ai.ai

import com.seldaro.core.constant.SeldaroConfig
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class SeldaroHostedProviderTest {

    @After
    fun stop() {
        // stopKoin clears the global Koin context that startKoin set, so another test can start
        // its own context afterwards.
        stopKoin()
    }

    /** A tool call streamed in two argument pieces reaches the done chunk whole. */
    @Test
    fun `tool-call deltas reach the done chunk`() = runBlocking {
        // Registers a SeldaroConfig in a global Koin context before the provider is built. stop()
        // tears that context down after the test.
        startKoin { modules(module { single { SeldaroConfig() } }) }
        val stream = listOf(
            """{"choices":[{"delta":{"tool_calls":[{"index":0,"id":"c1","type":"function","function":{"name":"read","arguments":"{\"path\":"}}]}}]}""",
            """{"choices":[{"delta":{"tool_calls":[{"index":0,"function":{"arguments":"\"a.kt\"}"}}]}}]}""",
            "[DONE]",
        ).joinToString("") { "data: $it\n\n" }
        TestHttp { ex -> ex.reply(200, stream, "text/event-stream") }.use { http ->
            val provider = SeldaroHostedProvider(MemoryCredentials("access_token" to "t"), http.client)
            val tools = listOf(ToolDefinition("read", "Read a file", JsonObject(emptyMap())))
            val done = provider.chat("gpt-4o", listOf(ChatMessage.User("read a.kt")), tools).toList().last()
            val call = done.toolCalls!!.single()
            // The argument pieces {"path": and "a.kt"} only parse once joined, so a path of a.kt
            // shows the arguments were merged before parsing.
            assertEquals(listOf("c1", "read", "a.kt"), listOf(call.id, call.function.name, call.function.arguments["path"]?.jsonPrimitive?.content))
        }
    }
}
