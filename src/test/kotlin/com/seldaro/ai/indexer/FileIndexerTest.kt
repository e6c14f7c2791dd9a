/*
 * Indexes a small temporary project of Kotlin, Python and JavaScript sources plus one binary file,
 * then queries the repository for symbols, text, imports, references, subtypes, callers, metrics,
 * structure, chunks and unreferenced symbols. Each test must call setUp first: it writes the
 * files, registers the folder as an IndexedDirectory in a fresh repository, and builds a
 * FileIndexer, with an EmbeddingIndexer only when a registry is given. The reindex test edits and
 * deletes files to check change detection. The hybrid test plugs in a bag-of-words embedding
 * provider, so the text and vector rankings can be predicted.
 */
package com.seldaro.ai.indexer

import com.russhwolf.settings.PreferencesSettings
import com.seldaro.ai.ai.EmbeddingProvider
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.db.AppDataRepositoryImpl
import com.seldaro.ai.db.newRepository
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.AndroidFileSystem
import java.io.File
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Android application that AndroidFileSystem is built from in setUp.
 */
@RunWith(RobolectricTestRunner::class)
class FileIndexerTest {

    /**
     * The annotation must target the getter for JUnit to see the rule, and the folder is deleted
     * after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /** Bag-of-words vectors: texts sharing words point the same way. */
    private class WordEmbeddings : EmbeddingProvider {
        override val id = "words"
        override val model = "words-32"
        override val dims = 32
        // Each run of lowercase letters is hashed into one of 32 buckets. floorMod keeps negative
        // hash codes in 0..31. For example, "greet name" adds 1 to two buckets, or 2 to one bucket
        // if the words collide. The vectors are not normalised.
        override suspend fun embed(texts: List<String>) = texts.map { text ->
            FloatArray(dims).also { v ->
                Regex("[a-z]+").findAll(text.lowercase()).forEach { v[Math.floorMod(it.value.hashCode(), dims)] += 1f }
            }
        }
        override suspend fun isAvailable() = true
    }

    /**
     * These three fields are set by setUp, and reading them before it runs throws.
     */
    private lateinit var root: File
    private lateinit var repo: AppDataRepositoryImpl
    private lateinit var dir: IndexedDirectory

    /**
     * Returns the indexer, and leaves root, repo and dir pointing at this test's project.
     */
    private fun setUp(embeddings: EmbeddingProviderRegistry? = null): FileIndexer = runBlocking {
        root = tmp.newFolder("proj")
        // Creates missing parent folders so the nested source paths can be written.
        fun put(path: String, text: String) = File(root, path).apply { parentFile.mkdirs(); writeText(text) }
        put("src/com/acme/Base.kt", "package com.acme\n\nopen class Base\n")
        // Util extends Base and declares helper, and App below imports Util and calls helper from
        // main. This gives the type, import and call edges that the first test queries.
        put("src/com/acme/Util.kt", "package com.acme\n\nclass Util : Base() {\n    fun helper(x: Int): Int {\n        if (x > 0) return x\n        return 0\n    }\n}\n")
        put("src/com/acme/App.kt", "package com.acme\n\nimport com.acme.Util\n\nfun main() {\n    val u = Util()\n    println(u.helper(3))\n}\n")
        put("scripts/tool.py", "import os\n\ndef greet(name):\n    return \"hi \" + name\n")
        put("web/lib.js", "export function shout(s) {\n  return s.toUpperCase()\n}\n")
        // This file holds a zero byte, so the indexer skips it as Binary and it never reaches the
        // index.
        File(root, "web/blob.json").writeBytes(byteArrayOf(123, 0, 125))
        repo = newRepository()
        // insertDirectory returns only an id, so the full row is read back to get the
        // IndexedDirectory.
        dir = repo.fetchDirectoryById(repo.insertDirectory(root.path, "proj"))!!
        // A node name based on nanoTime gives each setUp its own preferences, so settings do not
        // leak between tests.
        val settings = PreferencesSettings(Preferences.userRoot().node("seldaro-test-${System.nanoTime()}"))
        FileIndexer(repo, AndroidFileSystem(RuntimeEnvironment.getApplication()), embeddings?.let { EmbeddingIndexer(repo, it, settings) })
    }

    /**
     * Files are looked up by absolute path, while the query results report paths relative to root.
     */
    private fun path(relative: String) = File(root, relative).path

    @Test
    fun indexesAFolderInSeveralLanguagesAndAnswersCodeQueries() = runBlocking {
        val indexer = setUp()
        var last: IndexProgress? = null
        // The callback overwrites last, so only the final progress report is checked.
        indexer.indexDirectory(dir) { last = it }

        // Five source files are new, and the binary one counts only as a skip.
        assertEquals(5, last!!.newFiles)
        assertEquals(mapOf(SkipReason.Binary to 1), last!!.skipsByReason)
        assertEquals("src/com/acme/Util.kt", repo.searchSymbols("helper").single().relativePath)
        assertEquals(listOf("scripts/tool.py"), repo.searchText("greet").map { it.relativePath })
        val app = repo.fetchFileByPath(path("src/com/acme/App.kt"))!!
        // The import of com.acme.Util resolves to the project's own Util.kt file.
        assertEquals(listOf("src/com/acme/Util.kt"), repo.getDependenciesForFile(app.id).map { it.relativePath })
        assertTrue(repo.findReferencesForSymbolName("Util").any { it.relativePath == "src/com/acme/App.kt" })
        assertEquals(listOf("Util"), repo.getChildrenOfType("Base").map { it.childName })
        assertEquals(listOf("main"), repo.getCallersForSymbolName("helper").map { it.symbolName })
        // The metrics count the five indexed files, not the skipped binary.
        assertEquals(5, repo.getMetricsSummary(dir.id).totalFiles)
    }

    @Test
    fun browsesStructureChunksMetricsAndDeadCode() = runBlocking {
        val indexer = setUp()
        indexer.indexDirectory(dir)

        val util = path("src/com/acme/Util.kt")
        // Symbols come back in file order: the class before its member function.
        assertEquals(listOf("Util", "helper"), repo.getFileStructure(util).map { it.name })
        assertTrue(repo.listChunksForFile(repo.fetchFileByPath(util)!!.id).any { it.name == "helper" })
        val dead = repo.findUnreferencedSymbols(dir.id).map { it.symbolName }
        // shout is never called anywhere, while helper is called from main.
        assertTrue("shout" in dead && "helper" !in dead)
        // The page of 50 exceeds the number of files, so one page must hold every metrics row.
        assertEquals(repo.countFileMetrics(), repo.browseFileMetrics(50, 0).size.toLong())
        assertEquals(5, repo.getProjectOverview().totalFiles)
    }

    @Test
    fun reindexingChangedPathsKeepsTheIndexCurrent() = runBlocking {
        val indexer = setUp()
        indexer.indexDirectory(dir)
        // Adds a second function, which must appear as a new symbol after reindexing.
        File(root, "scripts/tool.py").appendText("\ndef farewell(name):\n    return name\n")
        File(root, "web/lib.js").delete()

        // The skipped binary file was never stored, so it always counts as changed.
        val changed = indexer.detectChangedPaths(dir)
        // Three paths count as changed: the modified file, the deleted file, and the binary file.
        assertEquals(setOf(path("scripts/tool.py"), path("web/lib.js"), path("web/blob.json")), changed)
        var last: IndexProgress? = null
        indexer.reindexFiles(dir, changed, true) { last = it }

        // tool.py counts as updated and lib.js as removed. The binary file is neither.
        assertEquals(1, last!!.updatedFiles)
        assertEquals(1, last!!.removedFiles)
        assertEquals("scripts/tool.py", repo.searchSymbols("farewell").single().relativePath)
        assertNull(repo.fetchFileByPath(path("web/lib.js")))
        // After reindexing, only the never-stored binary file is still reported as changed.
        assertEquals(setOf(path("web/blob.json")), indexer.detectChangedPaths(dir))
    }

    @Test
    fun hybridSearchFusesTextAndSemanticHits() = runBlocking {
        val registry = EmbeddingProviderRegistry(listOf(WordEmbeddings()))
        setUp(registry).indexDirectory(dir)
        // Vectors exist only because setUp was given a registry and so built an EmbeddingIndexer.
        assertTrue(repo.countEmbeddings() > 0)

        // Both query words occur in tool.py, so it should rank high in the text list and in the
        // vector list.
        val outcome = SemanticSearch(repo, registry).hybridSearch("greet name", dir.id)
        assertEquals("words", outcome.semanticProviderId)
        assertEquals("scripts/tool.py", outcome.results.first().relativePath)
        // BOTH means the top result was found by text search and by vector search.
        assertEquals(SemanticMatchType.BOTH, outcome.results.first().matchType)
    }
}
