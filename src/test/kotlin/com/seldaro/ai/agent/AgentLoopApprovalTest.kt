package com.seldaro.ai.agent

import com.seldaro.ai.ai.AIModel
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.ChatChunk
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.FunctionCallData
import com.seldaro.ai.ai.ToolCallData
import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.ai.ValidationResult
import com.seldaro.ai.model.MessageRole
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AgentLoopApprovalTest {
    private class Tools : ToolRegistry {
        val ran = mutableListOf<String>()
        override fun toolDefinitions() = listOf(ToolDefinition("write_file", "write", JsonObject(emptyMap())))
        override suspend fun execute(name: String, arguments: JsonObject) = "wrote".also { ran += name }
        override fun requiresApproval(toolName: String) = true
    }

    /** Calls write_file on its first turn, then answers. */
    private class Model : AIProvider {
        var turns = 0
        override val identifier = "fake"
        override val name = "Fake"
        override suspend fun isAvailable() = true
        override suspend fun validateApiKey(apiKey: String): ValidationResult = throw UnsupportedOperationException()
        override suspend fun listModels(): List<AIModel> = emptyList()
        override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> =
            if (turns++ == 0) {
                val args = JsonObject(mapOf("path" to JsonPrimitive("a.txt"), "content" to JsonPrimitive("x")))
                flowOf(ChatChunk(done = true, toolCalls = listOf(ToolCallData("c1", FunctionCallData("write_file", args)))))
            } else {
                flowOf(ChatChunk(content = "finished", done = true))
            }
    }

    @Test
    fun deniedToolCallIsNotRunAndTheTurnFinishes() = runBlocking {
        run {
            val tools = Tools()
            val loop = AgentLoop(tools, { agent ->
                ExecutionContext(ToolSurfaceId.IN_APP, Principal.localDesktop(), agent)
            })
            loop.setProvider(Model())
            loop.sendMessage("write it", "m", this)
            val pending = withTimeout(5_000) { loop.pendingApproval.first { it != null } }!!
            assertEquals("write_file", pending.toolName)
            loop.denyToolCall()
            withTimeout(5_000) { loop.isProcessing.first { !it } }

            val toolResult = loop.messages.value.first { it.role == MessageRole.TOOL }.content
            assertTrue(toolResult, toolResult.contains("denied by user"))
            assertEquals(emptyList<String>(), tools.ran)
            assertEquals("finished", loop.messages.value.last().content)
        }
    }
}
