package com.seldaro.ai

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.composeScene
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.shell.sidebarScreenText
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import java.io.File
import java.time.Duration

/**
 * Starts the program as the README's start command does: MainActivity built and resumed under Robolectric, against
 * the backend stand-in (the one at -Dseldaro.server.url, else one started here). Prints the first screen's text and
 * saves it as an image at -Dseldaro.start.image when that is given. The activity's scene is driven as a person would:
 * semantics actions on its nodes, frames drawn on the main thread with the main looper idled between them.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val t0 = System.nanoTime()

    private fun pointAtBackend() {
        if (System.getProperty("seldaro.server.url") == null) {
            System.setProperty("seldaro.server.url", "http://127.0.0.1:${BackendServer.start(port = 0)}")
        }
    }

    /** The merged semantics nodes (a row with the text it holds), in drawing order. */
    private fun ImageComposeScene.nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { out += node; node.children.forEach(::walk) }
        semanticsOwners.forEach { walk(it.rootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun ImageComposeScene.texts(): List<String> = nodes().flatMap { it.texts() }

    /** Draws frames until [done] holds for the shown text, or 20 s pass; returns the last text. */
    private fun ImageComposeScene.showUntil(done: (List<String>) -> Boolean): List<String> {
        val start = System.nanoTime()
        var texts = emptyList<String>()
        while (System.nanoTime() - start < 20_000_000_000L) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            render(System.nanoTime() - t0)
            texts = texts()
            if (done(texts)) break
            Thread.sleep(50)
        }
        return texts
    }

    private fun ImageComposeScene.waitFor(text: String, what: String = "") =
        assertTrue("$what \"$text\" not shown".trim(), showUntil { shown -> shown.any { it.contains(text) } }.any { it.contains(text) })

    /** The first node that shows [label] (as text or test tag) and takes the action [key], once drawn. */
    private fun ImageComposeScene.node(label: String, key: Any): SemanticsNode {
        fun find() = nodes().firstOrNull { n ->
            n.config.any { it.key == key } && (label in n.texts() || n.config.getOrNull(SemanticsProperties.TestTag) == label)
        }
        showUntil { find() != null }
        return find() ?: throw AssertionError("no node \"$label\" takes ${key}; shown: ${texts()}")
    }

    private fun ImageComposeScene.click(label: String) = node(label, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!()

    private fun ImageComposeScene.type(label: String, text: String) =
        node(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString(text))

    /**
     * A fresh install starts at the sign-in gate (printed, and saved as an image when asked); from there a new user
     * signs in by email code, passes the workspace and profile gates, and opens every sidebar route from the scene
     * (Store Agent's "Activate agent" provisions the agent with the session saved in the app's credential store).
     */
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

        val email = "ann${System.currentTimeMillis()}@example.com" // new to a backend that may have run before
        scene.type("ai.auth.email.field", email)
        scene.click("ai.auth.email.submit")
        scene.waitFor("Enter the code")
        // A backend started in another process (-Dseldaro.server.url) prints the code on its own console.
        val code = BackendServer.lastOtp(email)
        assumeTrue("the sign-in code is on the backend's console", code != null)
        scene.type("ai.auth.otp.field", code!!)
        scene.click("Retail")
        scene.click("Continue")
        scene.type("Workspace name", "Ann's Lab") // the contact email comes filled in
        scene.click("Create workspace")
        scene.type("ai.profilegate.name.field", "Ann")
        scene.click("Continue")

        assertEquals(SidebarItem.entries.filter { it.section.name != "ADMIN" }.toSet(), sidebarScreenText.keys)
        for ((item, text) in sidebarScreenText) {
            // Rows of a collapsed section show once its header is opened.
            scene.showUntil { item.label in it || item.section.label.uppercase() in it }
            if (scene.nodes().none { n -> item.label in n.texts() && n.config.any { it.key == SemanticsActions.OnClick } })
                scene.click(item.section.label.uppercase())
            scene.click(item.label)
            scene.waitFor(text, what = "row ${item.label}:")
            if (item == SidebarItem.STORE_AGENT) { // activate, once the screen's first load (ending with the summary) is in
                val agent = KoinPlatform.getKoin().get<CommerceAgentService>()
                scene.showUntil { agent.state.value.summary != null }
                scene.click("Activate agent")
                scene.waitFor("Agent activated", what = "Store Agent:")
            }
        }
    }

    @Test
    fun mcpDeepLinkAnswersWithTheToolList() {
        pointAtBackend()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("seldaro-ai://mcp?method=tools/list&id=1"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        val shadow = shadowOf(activity)
        val deadline = System.currentTimeMillis() + 20_000
        while (shadow.resultIntent == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        val result = shadow.resultIntent!!.getStringExtra("result")!!
        assertTrue(result, result.contains("\"tools\"") && result.contains("\"name\""))
    }
}
