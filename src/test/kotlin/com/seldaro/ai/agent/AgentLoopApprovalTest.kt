/*
 * Tests AgentLoop's handling of tool approval, stopping, summarizing and restored history.
 * Scripted AIProvider fakes stand in for the model, and a ToolRegistry fake records each tool it
 * runs. Each test starts a turn with sendMessage on its own runBlocking scope, then waits up to
 * five seconds on the loop's flows: pendingApproval turning non-null when a tool awaits approval,
 * and isProcessing falling back to false when the turn ends. Since every tool needs approval, an
 * empty ran list shows that no denied or stopped call was executed.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.AIModel
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.ChatChunk
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.FunctionCallData
import com.seldaro.ai.ai.ToolCallData
import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.ai.ValidationResult
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.model.ToolCallInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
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
    /**
     * Offers one write_file tool, marks every tool as needing approval and records each executed
     * name; execute always returns "wrote".
     */
    private class Tools : ToolRegistry {
        val ran = mutableListOf<String>()
        override fun toolDefinitions() = listOf(ToolDefinition("write_file", "write", JsonObject(emptyMap())))
        override suspend fun execute(name: String, arguments: JsonObject) = "wrote".also { ran += name }
        override fun requiresApproval(toolName: String) = true
    }

    /** Calls write_file on its first turn, then answers. */
    private class Model : AIProvider {
        /**
         * Counts chat calls; the post-increment means only the first call, when turns is 0, asks
         * for the tool.
         */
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

    /** Asks for write_file at the start of every turn, answers once the tool result is in. */
    private class WritesEachTurn : AIProvider {
        override val identifier = "fake"
        override val name = "Fake"
        override suspend fun isAvailable() = true
        override suspend fun validateApiKey(apiKey: String): ValidationResult = throw UnsupportedOperationException()
        override suspend fun listModels(): List<AIModel> = emptyList()
        override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> =
            if (messages.last() is ChatMessage.Tool) {
                flowOf(ChatChunk(content = "finished", done = true))
            } else {
                val args = JsonObject(mapOf("path" to JsonPrimitive("a.txt"), "content" to JsonPrimitive("x")))
                flowOf(ChatChunk(done = true, toolCalls = listOf(ToolCallData("c1", FunctionCallData("write_file", args)))))
            }
    }

    /** Answers every request with [reply]. */
    private class Replies(private val reply: String) : AIProvider {
        override val identifier = "fake"
        override val name = "Fake"
        override suspend fun isAvailable() = true
        override suspend fun validateApiKey(apiKey: String): ValidationResult = throw UnsupportedOperationException()
        override suspend fun listModels(): List<AIModel> = emptyList()
        override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> =
            flowOf(ChatChunk(content = reply, done = true))
    }

    /** Answers every request with "ok", keeping the history each request carried. */
    private class Records : AIProvider {
        /**
         * Collects every message of every request, so history sent on several requests shows up
         * once per request.
         */
        val sent = mutableListOf<ChatMessage>()
        override val identifier = "fake"
        override val name = "Fake"
        override suspend fun isAvailable() = true
        override suspend fun validateApiKey(apiKey: String): ValidationResult = throw UnsupportedOperationException()
        override suspend fun listModels(): List<AIModel> = emptyList()
        override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> {
            sent += messages
            return flowOf(ChatChunk(content = "ok", done = true))
        }
    }

    /**
     * Every agent gets an in-app, local-desktop execution context that carries the agent passed
     * in.
     */
    private fun newLoop(tools: ToolRegistry) = AgentLoop(tools, { agent ->
        ExecutionContext(ToolSurfaceId.IN_APP, Principal.localDesktop(), agent)
    })

    @Test
    fun aTurnSentRightAfterStopStaysProcessing() = runBlocking {
        val tools = Tools()
        val loop = newLoop(tools)
        loop.setProvider(WritesEachTurn())
        loop.sendMessage("write it", "m", this)
        // The first turn is waiting for approval when stop is called.
        withTimeout(5_000) { loop.pendingApproval.first { it != null } }
        loop.stopProcessing()
        // Sent without waiting for isProcessing to fall, so the first turn's teardown can overlap
        // the start of the second.
        loop.sendMessage("write it again", "m", this)
        withTimeout(5_000) { loop.pendingApproval.first { it != null } }

        // Checked while the second turn waits on approval.
        assertTrue(loop.isProcessing.value)
        loop.denyToolCall()
        withTimeout(5_000) { loop.isProcessing.first { !it } }
        // Neither turn ran write_file: the first was stopped and the second denied.
        assertEquals(emptyList<String>(), tools.ran)
    }

    @Test
    fun summarizingKeepsTheTranscriptOfTheKeptTurns() = runBlocking {
        val loop = newLoop(Tools())
        val answers = Replies("answer")
        loop.setProvider(answers)
        // The summarizer calls this registry's fixed current provider; providers is empty and
        // switchProvider always returns false.
        loop.setSummarizer(ConversationSummarizer(object : AIProviderRegistry {
            override val currentProvider = MutableStateFlow<AIProvider?>(Replies("summary"))
            override val providers: List<AIProvider> = emptyList()
            override fun switchProvider(identifier: String) = false
        }))
        for (text in listOf("one", "two", "three", "four")) {
            // The notice does not come from sendMessage, so the kept part of the transcript holds
            // a message that is not a user turn.
            if (text == "four") loop.addSystemNotice("notice")
            loop.sendMessage(text, "m", this)
            // Each turn must finish before the next one is sent.
            withTimeout(5_000) { loop.isProcessing.first { !it } }
        }
        loop.summarizeNow("m")

        val users = loop.messages.value.filter { it.role == MessageRole.USER }.map { it.content }
        assertEquals(listOf("two", "three", "four"), users)
        assertEquals(MessageRole.ASSISTANT, loop.messages.value.last().role)
    }

    @Test
    fun aRestoredSessionSendsItsToolCallsWithTheirIds() = runBlocking {
        val loop = newLoop(Tools())
        val model = Records()
        loop.setProvider(model)
        loop.restoreMessages(
            listOf(
                AgentMessage(role = MessageRole.USER, content = "write it"),
                AgentMessage(
                    role = MessageRole.ASSISTANT,
                    content = "",
                    toolCalls = listOf(ToolCallInfo(id = "c1", name = "write_file", arguments = mapOf("path" to "a.txt"))),
                ),
                AgentMessage(role = MessageRole.TOOL, content = "wrote", toolName = "write_file"),
                AgentMessage(role = MessageRole.ASSISTANT, content = "done"),
            ),
        )
        loop.sendMessage("again", "m", this)
        withTimeout(5_000) { loop.isProcessing.first { !it } }

        // Records answers "ok" with no tool calls, so exactly one c1/write_file pair means the
        // restored call was sent once and the new turn added none.
        val calls = model.sent.filterIsInstance<ChatMessage.Assistant>().flatMap { it.toolCalls.orEmpty() }
        assertEquals(listOf("c1" to "write_file"), calls.map { it.id to it.function.name })
        // single() also fails if more than one tool message was sent.
        assertEquals("c1", model.sent.filterIsInstance<ChatMessage.Tool>().single().toolCallId)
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
            // The pending approval names the requested tool.
            val pending = withTimeout(5_000) { loop.pendingApproval.first { it != null } }!!
            assertEquals("write_file", pending.toolName)
            loop.denyToolCall()
            withTimeout(5_000) { loop.isProcessing.first { !it } }

            // The first TOOL message is the denial result recorded in place of the tool's output.
            val toolResult = loop.messages.value.first { it.role == MessageRole.TOOL }.content
            assertTrue(toolResult, toolResult.contains("denied by user"))
            assertEquals(emptyList<String>(), tools.ran)
            assertEquals("finished", loop.messages.value.last().content)
        }
    }
}
