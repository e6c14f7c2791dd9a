package com.seldaro.ai.ui.screens.code

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.model.IndexedDirectory
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin

/** Writes a small Kotlin project (three files in package [tag]) into a new temp dir named `tag`. */
fun writeProject(tag: String): File {
    val root = File(Files.createTempDirectory("proj").toFile(), tag)
    fun put(path: String, text: String) = File(root, path).apply { parentFile.mkdirs(); writeText(text) }
    put("src/$tag/Base.kt", "package $tag\n\nopen class Base\n")
    put("src/$tag/Util.kt", "package $tag\n\nclass Util : Base() {\n    fun helper(x: Int): Int {\n        if (x > 0) return x\n        return 0\n    }\n}\n")
    put("src/$tag/App.kt", "package $tag\n\nimport $tag.Util\n\nfun main() {\n    val u = Util()\n    println(u.helper(3))\n}\n")
    return root
}

/** Indexes [writeProject]'s project through the app's own indexer into the app's repository. */
fun seedIndex(koin: Koin, tag: String): IndexedDirectory = runBlocking {
    val root = writeProject(tag)
    val repo = koin.get<AppDataRepository>()
    val dir = repo.fetchDirectoryById(repo.insertDirectory(root.path, tag))!!
    koin.get<FileIndexer>().indexDirectory(dir)
    dir
}

/** Waits (up to 5 s) until a node shows [text]. */
fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(5_000) {
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
}
