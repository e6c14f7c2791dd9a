package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.synchronous
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.Symbol
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A repository over a fresh in-memory database with the full schema. */
internal fun newRepository(): AppDataRepositoryImpl {
    val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
    SeldaroDatabase.Schema.synchronous().create(driver)
    return AppDataRepositoryImpl(SeldaroDatabase(driver), FtsSetup { driver })
}

class AppDataRepositoryImplTest {

    @Test
    fun conversationsMessagesImagesAndEmbeddingsAreStoredSearchedAndDeleted() = runBlocking {
        val repo = newRepository()
        repo.upsertConversation("c1", "Trip", 1L, 1L, 0L, "biz", null)
        repo.insertConversationMessage("m1", "c1", 0L, "t1", "USER", "book a train to Lyon", null, null, 2L)
        repo.insertConversationMessage("m2", "c1", 1L, "t1", "ASSISTANT", "Done: 9:04 to Lyon", null, null, 3L)
        repo.insertMessageImage(MessageImageRecord("i1", "m1", "c1", 0L, "image/png", 3L, "/tmp/i1.png", null, 2L))
        repo.upsertMessageEmbedding("m1", "c1", "biz", "mini", 2L, VectorCodec.encode(floatArrayOf(1f, 0f)), "h1", 4L)
        repo.setConversationPrivateMode("c1", true, 5L)

        assertEquals(listOf("m2"), repo.searchConversationMessages("9:04", null, 10).map { it.id })
        assertEquals(1L, repo.maxSeqForConversation("c1"))
        assertEquals(listOf("/tmp/i1.png"), repo.messageImagePathsForConversation("c1"))
        assertEquals("book a train to Lyon", repo.listMessageEmbeddings(null, "biz").single().content)
        assertTrue(repo.getConversationPrivateMode("c1"))
        assertEquals("", repo.listConversations().single().workspaceId)

        repo.deleteConversation("c1")
        assertTrue(repo.listConversations().isEmpty())
        assertTrue(repo.listConversationMessages("c1").isEmpty())
        assertTrue(repo.listMessageImagesForConversation("c1").isEmpty())
        assertTrue(repo.listMessageEmbeddings("c1", null).isEmpty())
    }

    @Test
    fun chunkReferencesAreBatchIndexesMappedToRowIdsAndABadOneStoresNothing() = runBlocking {
        val repo = newRepository()
        val dir = repo.insertDirectory("/p", "p")
        val symbols = listOf(Symbol(fileId = 0, name = "Box", kind = "class", lineNumber = 1))
        val parent = CodeChunk(fileId = 0, symbolId = 0, kind = "class", name = "Box", startLine = 1, endLine = 3, content = "class Box {}")
        val child = CodeChunk(fileId = 0, kind = "block", startLine = 2, endLine = 2, content = "{}", parentChunkId = 0)

        val fileId = repo.insertFileWithMetadata(dir, "a.kt", "/p/a.kt", "class Box {}", "kotlin", 12L, 0L, 0L, "h", symbols,
            listOf(parent, child), emptyList())
        val stored = repo.getChunkBySymbolName("Box").single()
        assertEquals(repo.symbolsForFile(fileId).single().id, stored.symbolId)
        assertEquals(2, repo.listChunksForFile(fileId).size)

        // A child listed before its parent fails inside the transaction: the file row is rolled back too.
        val bad = runCatching {
            repo.insertFileWithMetadata(dir, "b.kt", "/p/b.kt", "x", "kotlin", 1L, 0L, 0L, "h2", symbols,
                listOf(child.copy(parentChunkId = 1), parent), emptyList())
        }
        assertTrue(bad.exceptionOrNull() is IllegalStateException)
        assertEquals(1L, repo.countFilesForDirectory(dir))
    }

    @Test
    fun metricsSummaryTakesItsAverageAndMaximumFromTheSameComplexity() = runBlocking {
        val repo = newRepository()
        val p = repo.insertDirectory("/p", "p")
        val q = repo.insertDirectory("/q", "q")
        listOf(Triple(p, "a.kt", 2 to 1), Triple(p, "b.kt", 3 to 3), Triple(q, "c.kt", 7 to 2)).forEach { (dir, name, cc) ->
            val id = repo.insertFileWithMetadata(dir, name, "/$name", "", "kotlin", 0L, 0L, 0L, name, emptyList(), emptyList(), emptyList())
            repo.insertOrReplaceFileMetrics(id, com.seldaro.ai.parser.FileMetrics(1, 1, 0, 0, cc.first, cc.second, 1, 0, 1.0))
        }
        val all = repo.getMetricsSummary(null)
        assertEquals(4.0, all.avgComplexity, 1e-9)
        assertEquals(7, all.maxComplexity)
        val one = repo.getMetricsSummary(p)
        assertEquals(2.5, one.avgComplexity, 1e-9)
        assertEquals(3, one.maxComplexity)
    }
}
