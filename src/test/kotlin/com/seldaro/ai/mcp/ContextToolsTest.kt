/*
 * Checks that the recall-decisions tool finds the commit linked to a file entity, even when that
 * file is older than a thousand others of the same kind.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.db.newRepository
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertTrue
import org.junit.Test

class ContextToolsTest {

    @Test
    fun recallDecisionsFindsAFileOlderThanAThousandOthers() = runBlocking {
        val repo = newRepository()
        // This is the first file inserted. In the sixth argument every later row gets a larger
        // value, 1 + i.
        val fileId = repo.insertTeamEntity("file", "src/Old.kt", null, null, 1L, 1L, null, 0L)
        for (i in 1..1000) repo.insertTeamEntity("file", "src/F$i.kt", null, null, 1L, 1L + i, null, 0L)
        // The commit entity is named by its hash and carries the decision text as its second
        // field.
        val commitId = repo.upsertEntity("commit", "abcdef1234", "Keep Old.kt small", "")
        // The touches relation from the commit to the file is what the tool follows to reach the
        // commit.
        repo.addRelation(commitId, fileId, "touches", null)

        val result = ToolDispatcherImpl(repo).handleRecallDecisionsForFile(buildJsonObject { put("path", "src/Old.kt") })
        val text = result.content.single().text
        // The heading shows the first eight characters of the hash, abcdef12.
        assertTrue(text, text.contains("### abcdef12") && text.contains("Keep Old.kt small"))
    }
}
