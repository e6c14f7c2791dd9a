package com.seldaro.ai.ui.shell

import com.seldaro.ai.ui.signInByEmail
import com.seldaro.ai.ui.setAppContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import com.seldaro.ai.App
import com.seldaro.ai.ui.navigation.SidebarItem.*
import com.seldaro.ai.ui.startAppGraph
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.business.network.BusinessNetwork
import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import com.seldaro.core.feature.userplatformprofile.network.CreatePlatformProfileRequest
import com.seldaro.communication.userplatformprofile.network.UserPlatformProfileNetwork
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin

/** Starts the app graph as MainActivity does. */
fun startShellGraph(): Koin = startAppGraph().also {
    AuthHandler.shared().checkIfLoggedIn() // as MainActivity.restoreSession does at launch
}

/** A user who has passed the gates before (email code, workspace, profile name), signed in through the SDK. */
fun signedInUserWithWorkspace(email: String = "ann@example.com"): Unit = runBlocking {
    val verified = signInByEmail(email)
    AuthHandler.shared().storeSession(verified.payload!!, verified.token!!, verified.refreshToken!!)
    BusinessNetwork.shared().createAsync(CreateBusinessRequest(userId = verified.payload!!.id, name = "Ann's Lab", emailId = email)).getOrThrow()
    UserPlatformProfileNetwork.shared().createAsync(CreatePlatformProfileRequest(appId = "com.example.ai", name = "Ann")).getOrThrow()
}

/** Links the app asked the platform to open. */
val openedUris = mutableListOf<String>()

/** App() as MainActivity's setContent hosts it (the activity provides LocalContext and the platform's link handler). */
fun ComposeContentTestRule.setApp(content: @Composable () -> Unit = { App() }) = setAppContent {
    val uris = object : UriHandler { override fun openUri(uri: String) { openedUris += uri } }
    CompositionLocalProvider(LocalUriHandler provides uris, content = content)
}

/** Clicks the first clickable node showing [text] (a label elsewhere that shows the same word is not it). */
fun ComposeContentTestRule.click(text: String, last: Boolean = false) {
    val nodes = onAllNodes(hasText(text) and hasClickAction())
    (if (last) nodes.onLast() else nodes.onFirst()).performSemanticsAction(SemanticsActions.OnClick)
}

/** Opens a System route (always shown) from the sidebar once the shell is up. */
fun ComposeContentTestRule.openFromSidebar(label: String) {
    waitForText("Acme Assistant")
    click(label)
}

/** Waits until [text] shows; a timeout names the text (and [what] waited for it: a sidebar row, say). */
fun ComposeContentTestRule.waitForText(text: String, timeoutMillis: Long = 10_000, what: String = "") =
    waitUntil("$what \"$text\" shows".trim(), timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * For each sidebar row a signed-in user (not an admin) sees, a line only its route's screen shows. Store Agent's
 * "Activate agent" shows only to a user whose session its service sees (else it says "Sign in to manage …").
 */
val sidebarScreenText = mapOf(
    CODE_HOME to "Open a project and drop in files", AGENT_SESSION to "EXPLORER", AGENT to "Select model",
    SEARCH to "Search Your Code", EDITOR to "Find (Ctrl+F)", OVERVIEW to "Add a project, pick the one",
    PREVIEW to "http://localhost:3000",
    SYMBOLS to "browse its symbols", CHUNKS to "browse its chunks", ARCHITECTURE to "Architecture Explorer",
    CODE_BROWSER to "browse its contents", DEPENDENCIES to "Dependency Analysis", METRICS to "Code Metrics",
    GIT_HISTORY to "Git history", TEAM_KNOWLEDGE to "Team knowledge", DATABASE to "Cross_references",
    AGENT_RUNS to "Every agent run", MARKETPLACE to "Curated agents", MODELS to "On-device and Ollama models",
    TRAINING to "Add a remote training target", COST to "Track estimated token usage", MCP_CONTROL to "Control the MCP server",
    MCP_RESOURCES to "URI-addressable resources", MCP_TOOLS to "MCP Tools Registry", MCP_PROMPTS to "Prompt Registry",
    CONTEXT_INSPECTOR to "Preview AI context", INTEGRATIONS to "Registering Seldaro AI's MCP server",
    STORE_AGENT to "Activate agent", DASHBOARD to "Your code intelligence workspace", PERFORMANCE to "Tool execution latency",
    LOGS to "Recent MCP tool call history", ONBOARDING to "step-by-step walkthrough", PROFILE to "CURRENT WORKSPACE",
    ACCOUNT to "APPEARANCE", SETTINGS to "Providers, servers, on-device models",
)
