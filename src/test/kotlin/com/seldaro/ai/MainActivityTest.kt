package com.seldaro.ai

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.composeScene
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import java.io.File

/**
 * Starts the program as the README's start command does: MainActivity built and resumed under Robolectric, against
 * the backend stand-in (the one at -Dseldaro.server.url, else one started here). Prints the first screen's text and
 * saves it as an image at -Dseldaro.start.image when that is given.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun pointAtBackend() {
        if (System.getProperty("seldaro.server.url") == null) {
            System.setProperty("seldaro.server.url", "http://127.0.0.1:${BackendServer.start(port = 0)}")
        }
    }

    private fun ImageComposeScene.texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::walk)
        }
        semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
        return out
    }

    /** Draws frames until [done] holds for the shown text, or 20 s pass; returns the last text. */
    private fun ImageComposeScene.showUntil(done: (List<String>) -> Boolean): List<String> {
        val start = System.nanoTime()
        var texts = emptyList<String>()
        while (System.nanoTime() - start < 20_000_000_000L) {
            render(System.nanoTime() - start)
            texts = texts()
            if (done(texts)) break
            Thread.sleep(100)
        }
        return texts
    }

    @Test
    fun freshInstallStartsAtTheSignInGate() {
        pointAtBackend()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val scene: ImageComposeScene = activity.composeScene!!
        val texts = scene.showUntil { shown -> shown.any { it.contains("email", ignoreCase = true) } }
        println("MainActivity shows:\n" + texts.joinToString("\n") { "  $it" })
        System.getProperty("seldaro.start.image")?.let { path ->
            File(path).writeBytes(scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
            println("Saved the first screen to $path")
        }
        assertTrue(texts.toString(), texts.any { it.contains("email", ignoreCase = true) })
    }

    @Test
    fun mcpDeepLinkAnswersWithTheToolList() {
        pointAtBackend()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("seldaro-ai://mcp?method=tools/list&id=1"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        val shadow = shadowOf(activity)
        val deadline = System.currentTimeMillis() + 20_000
        while (shadow.resultIntent == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val result = shadow.resultIntent!!.getStringExtra("result")!!
        assertTrue(result, result.contains("\"tools\"") && result.contains("\"name\""))
    }
}
