/*
 * Tests two races in file editing with gated fakes. A FileSystem object reads and writes an
 * in-memory map and delegates every other call to a proxy that throws. Two CompletableDeferred
 * gates hold every write, and the reads of one path, until the test completes them. The first test
 * types into a tab while its save waits on the write gate, and checks that the newer text stays
 * dirty in the tab while disk gets the saved text. The second asks AgentSessionViewModel for an
 * inline edit while the next file's read waits, and checks that the only pending edit for that
 * file starts from that file's content.
 */
package com.seldaro.ai.viewmodel

import com.russhwolf.settings.PropertiesSettings
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.ai.AIModel
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.ChatChunk
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.InlineEditService
import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.platform.FileSystem
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import java.lang.reflect.Proxy
import java.util.Properties

/** Editing a file: saving it in the editor, and asking AI to edit the open file of the agent session. */
@OptIn(ExperimentalCoroutinesApi::class)
class FileEditingTest {
    /**
     * Builds a java.lang.reflect.Proxy for interface T whose every method throws with its own
     * name, so any call a fake does not override fails at once.
     */
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> error("not used: ${m.name}") } as T

    /**
     * The in-memory disk, read back after a save to see what was written.
     */
    private val disk = mutableMapOf("/p/A.kt" to "fun a() = 1\n", "/p/B.kt" to "fun b() = 2\n")
    /**
     * JUnit makes a new instance per test, so each test gets fresh gates; awaiting one suspends
     * the caller until the test calls complete.
     */
    private val readGate = CompletableDeferred<Unit>()
    private val writeGate = CompletableDeferred<Unit>()
    private val files = object : FileSystem by unused<FileSystem>() {
        override suspend fun readFile(path: String): String? {
            // Only reads of this path wait, so the first file opens at once while the second stays
            // loading until the gate opens.
            if (path == "/p/B.kt") readGate.await()
            return disk[path]
        }
        override suspend fun writeFile(path: String, content: String) {
            writeGate.await()
            disk[path] = content
        }
    }

    /**
     * runTest reuses the scheduler of a test Main dispatcher, so view-model work on Main and the
     * test body advance together and queued work waits for runCurrent or advanceUntilIdle.
     */
    @Before fun main() = Dispatchers.setMain(StandardTestDispatcher())
    @After fun reset() = Dispatchers.resetMain()

    @Test
    fun anEditTypedWhileTheFileIsSavingStaysInTheTab() = runTest {
        // The repository throws on any call, so the test fails if opening, editing or saving
        // touches it.
        val vm = EditorViewModel(unused<AppDataRepository>(), files)
        vm.openFile("/p/A.kt"); advanceUntilIdle()
        vm.updateContent("fun a() = 10\n"); advanceUntilIdle()
        // The save runs until it suspends on the write gate, so the edit below lands while the
        // save is still pending.
        launch { vm.saveFile("/p/A.kt", "fun a() = 10\n") }; runCurrent()
        vm.updateContent("fun a() = 100\n"); advanceUntilIdle()
        // Opening the gate finishes the save, which must neither mark the tab clean nor reset its
        // text to what was saved.
        writeGate.complete(Unit); advanceUntilIdle()
        val tab = vm.openTabs.value.single()
        assertEquals("fun a() = 100\n" to true, tab.content to tab.isDirty)
        // Disk holds the saved text, not the later edit.
        assertEquals("fun a() = 10\n", disk["/p/A.kt"])
    }

    @Test
    fun anAiEditAskedForWhileTheNextFileLoadsIsNotBuiltFromThePreviousFile() = runTest {
        // The provider answers any chat with one fixed chunk marked done, so the edit text does
        // not matter, only which original content gets recorded.
        val provider = object : AIProvider {
            override val identifier = "echo"
            override val name = "Echo"
            override suspend fun isAvailable() = true
            override suspend fun validateApiKey(apiKey: String) = error("not used")
            override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>) =
                flowOf(ChatChunk(content = "// edited\n", done = true))
            override suspend fun listModels() = emptyList<AIModel>()
        }
        val edits = PendingEditsStore()
        // PropertiesSettings over an empty Properties keeps settings in memory for this test only.
        val vm = AgentSessionViewModel(edits, files, PropertiesSettings(Properties()), InlineEditService())
        vm.openFile("/p/A.kt"); advanceUntilIdle()
        // runCurrent starts the second open, which suspends on the read gate, so the file is
        // mid-load when the edit is asked for.
        vm.openFile("/p/B.kt"); runCurrent()
        // This request comes before the second file has content, and must not yield an edit for
        // that path built from the first file's text.
        vm.requestInlineEdit(provider, "m", "add a comment"); advanceUntilIdle()
        readGate.complete(Unit); advanceUntilIdle()
        // After the load, a second request must build its edit from the loaded content.
        vm.requestInlineEdit(provider, "m", "add a comment"); advanceUntilIdle()
        // Exactly one edit for that path, holding the second file's original text, so the first
        // request added nothing for it.
        assertEquals(listOf("fun b() = 2\n"), edits.edits.value.filter { it.filePath == "/p/B.kt" }.map { it.originalContent })
    }
}
