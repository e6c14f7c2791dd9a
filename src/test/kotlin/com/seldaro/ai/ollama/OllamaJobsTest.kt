package com.seldaro.ai.ollama

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.OllamaEmbeddingProvider
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.EmbeddingIndexer
import com.seldaro.ai.indexer.SemanticMatchType
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.ui.screens.code.seedIndex
import com.seldaro.ai.ui.screens.code.waitForText
import com.seldaro.ai.ui.screens.settings.OllamaProviderBlock
import com.seldaro.ai.ui.setAppContent
import com.seldaro.ai.ui.startAppGraph
import com.seldaro.ai.util.DiffOp
import com.seldaro.ai.util.diffLines
import com.seldaro.ai.viewmodel.AgentSessionViewModel
import com.seldaro.ai.viewmodel.AgentViewModel
import com.seldaro.ai.workspace.WorkspaceState
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ollama.OllamaServer

/** The Ollama jobs, through the app's own graph, against the Ollama stand-in on a free port. */
@RunWith(RobolectricTestRunner::class)
class OllamaJobsTest {
    @get:Rule val rule = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val koin = startAppGraph()
    private val registry = koin.get<AIProviderRegistry>()
    private val before = registry.currentProvider.value?.identifier

    // The one place that points the app at the stand-in: the `ollama_base_url` credential its Ollama parts read.
    @Before fun startOllama() {
        koin.get<CredentialStorage>().set("ollama_base_url", "http://127.0.0.1:${OllamaServer.start(port = 0)}")
    }

    // The chat view model is one for the whole graph: it is left with no Ollama model listed and its first provider.
    @After fun stopOllama() {
        val vm = koin.get<AgentViewModel>()
        if (registry.currentProvider.value?.identifier == "ollama") {
            val ollama = koin.get<OllamaProvider>()
            runBlocking { ollama.listModels().forEach { ollama.deleteModel(it.id) } }
            vm.refreshModels()
            vm.availableModels.await { it.isEmpty() }
        }
        before?.let { vm.switchProvider(it) }
        koin.get<CredentialStorage>().delete("ollama_base_url")
        OllamaServer.stop()
    }

    private fun <T> StateFlow<T>.await(ok: (T) -> Boolean): T =
        runBlocking { withTimeoutOrNull(15_000) { first(ok) } } ?: throw AssertionError("still $value")

    /** The chat view model on Ollama with its model picked, as the chat screen's provider switch and picker do. */
    private fun chatOnOllama(): AgentViewModel = koin.get<AgentViewModel>().apply {
        assertTrue(switchProvider("ollama"))
        selectModel(availableModels.await { it.isNotEmpty() }.first().id)
        newConversation()
    }

    /** Sends [text] and waits for the turn to end on an answer that contains [expect]. */
    private fun AgentViewModel.send(text: String, expect: String) {
        sendMessage(text)
        messages.await { m ->
            m.any { it.role == MessageRole.USER && it.content == text } && m.last().role == MessageRole.ASSISTANT && expect in m.last().content
        }
        isProcessing.await { !it }
    }

    @Test fun chatsWithOllamaAndListsTheConversation() {
        val vm = chatOnOllama()
        assertEquals(OllamaServer.FIRST_MODEL, vm.selectedModel.value)
        vm.send("Hello Ollama", "You said: Hello Ollama")
        vm.send("Which build tool?", "You said: Which build tool?")
        vm.sessions.await { s -> s.any { it.id == vm.activeSessionId.value && it.messageCount >= 4 } }
    }

    // search_code runs without asking (the app asks only for tools that write or run); the file-writing tools
    // are offered on the desktop only (DESKTOP_ONLY_TOOLS), so on Android staged edits come from "Edit with AI".
    @Test fun agentCallsTheNamedToolAndQuotesItsResult() {
        val dir = seedIndex(koin, "olla")
        koin.get<WorkspaceState>().openProject(dir.path)
        val vm = chatOnOllama()
        vm.send("""search_code {"query": "helper"}""", "The tool returned: ")
        assertEquals("search_code", vm.messages.value.single { it.role == MessageRole.TOOL }.toolName)
        assertTrue(vm.messages.value.last().content.contains(File(dir.path, "src/olla/Util.kt").path))
    }

    @Test fun editWithAiStagesTheDiffBuiltFromTheReplyAndApplyWritesIt() {
        val file = tmp.newFile("Calc.kt").apply { writeText("fun total(a: Int, b: Int) = a + b\n") }
        val model = chatOnOllama().selectedModel.value
        val session = koin.get<AgentSessionViewModel>()
        session.openFile(file.path)
        session.openFileContent.await { it != null }
        session.requestInlineEdit(registry.currentProvider.value!!, model, "add KDoc")
        val edit = session.edits.await { e -> e.any { it.filePath == file.path } }.last()
        val inserted = diffLines(edit.originalContent!!, edit.newContent).filterIsInstance<DiffOp.Insert>().map { it.text }
        assertTrue(inserted.toString(), "Instruction: add KDoc" in inserted)
        session.apply(edit.id)
        session.openFileContent.await { it == edit.newContent }
        assertEquals(edit.newContent, file.readText())
    }

    @Test fun pullsListsAndDeletesAModelFromTheOllamaBlock() {
        rule.setAppContent { OllamaProviderBlock(koin.get<OllamaProvider>()) }
        rule.onNodeWithText("Ollama (Local)").performClick()
        rule.waitForText(OllamaServer.FIRST_MODEL)
        rule.onNodeWithText("Model name").performTextInput("tinyllama")
        rule.onNodeWithText("Pull").performClick()
        rule.waitForText("Pulled tinyllama")
        rule.waitForText("tinyllama:latest")
        rule.onNodeWithContentDescription("Delete tinyllama:latest").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("tinyllama:latest").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun semanticSearchUsesTheStandInsEmbeddings() = runBlocking {
        assertTrue(koin.get<OllamaProvider>().pullModel("nomic-embed-text") {})
        // Ollama as the embedding provider (the app's registry turns local providers off where it can't spawn processes).
        val embeddings = EmbeddingProviderRegistry(listOf(koin.get<OllamaEmbeddingProvider>()))
        val repo = koin.get<AppDataRepository>()
        val dir = seedIndex(koin, "emb")
        assertTrue(EmbeddingIndexer(repo, embeddings, koin.get<Settings>()).embedDirectory(dir.id).embedded > 0)
        val outcome = SemanticSearch(repo, embeddings).hybridSearch("return helper", dir.id)
        assertEquals("ollama", outcome.semanticProviderId)
        assertEquals("src/emb/Util.kt", outcome.results.first { it.matchType != SemanticMatchType.TEXT }.relativePath)
    }
}
