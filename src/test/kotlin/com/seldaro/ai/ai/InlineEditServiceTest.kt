/*
 * Tests InlineEditService.edit against a provider that replays fixed chunks. It checks the
 * returned Result for a fenced reply, an auth_error refusal, and an empty stream with no model.
 */
package com.seldaro.ai.ai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class InlineEditServiceTest {

    /**
     * Every chat call returns the same chunks, whatever model, messages or tools are passed. The
     * other members only fill out the AIProvider interface.
     */
    private fun provider(vararg chunks: ChatChunk) = object : AIProvider {
        override val identifier = "fake"
        override val name = "Fake"
        override suspend fun isAvailable() = true
        override suspend fun validateApiKey(apiKey: String) = ValidationResult.Success
        override suspend fun listModels() = emptyList<AIModel>()
        override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> =
            flowOf(*chunks)
    }

    @Test
    fun `returns the rewritten file without its fence, and a refusal as a failure`() = runBlocking {
        val service = InlineEditService()
        // The fence and the new value are split across two chunks. The expected "val a = 2" shows
        // the chunks are joined before the ```kotlin and closing fence lines are dropped.
        val edited = service.edit(
            provider(ChatChunk("```kotlin\nval a = "), ChatChunk("2\n```\n", done = true)),
            "m", "A.kt", "val a = 1", "make it 2",
        )
        assertEquals("val a = 2", edited.getOrThrow())

        val refused = service.edit(
            provider(ChatChunk("key rejected", done = true, finishReason = "auth_error")),
            "m", "A.kt", "val a = 1", "make it 2",
        )
        assertTrue(refused.exceptionOrNull()!!.message!!.contains("rejected the credentials"))
        // No chunks and an empty model name are expected to give a failed Result, not an empty
        // edit.
        assertTrue(service.edit(provider(), "", "A.kt", "x", "y").isFailure)
    }
}
