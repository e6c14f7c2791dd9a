/*
 * Checks that a staged edit's hunk can be applied, undone and applied again on a real file through
 * AndroidFileSystem. The edit changes the file's first and last lines. The final assertion expects
 * only the first line changed, so hunk 0 covers the a-to-A change alone.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.platform.AndroidFileSystem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AgentEditHunkReviewTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun aHunkUndoneCanBeAppliedAgain() = runBlocking {
        val fs = AndroidFileSystem(RuntimeEnvironment.getApplication())
        // Ten unchanged lines sit between the two changed lines, keeping them apart.
        val middle = (1..10).joinToString("\n") { "line $it" }
        val original = "a\n$middle\nz\n"
        val file = tmp.newFile("Main.kt").apply { writeText(original) }
        val store = PendingEditsStore()
        store.stage(PendingEdit("e1", file.path, original, "A\n$middle\nZ\n", "capitals", 0L))

        // applyHunk and undoLast return a Result; after undo the file must match the original
        // exactly.
        assertTrue(store.applyHunk("e1", 0, fs).isSuccess)
        assertTrue(store.undoLast(fs).isSuccess)
        assertEquals(original, file.readText())

        // The second apply's exception message, if any, becomes the assertion message.
        val again = store.applyHunk("e1", 0, fs)
        assertTrue(again.exceptionOrNull()?.message, again.isSuccess)
        assertEquals("A\n$middle\nz\n", file.readText())
    }
}
