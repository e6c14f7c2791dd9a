package com.seldaro.ai

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.russhwolf.settings.Settings
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.profile.AppAppearance
import com.seldaro.ai.ui.profile.appAppearanceFromKey
import com.seldaro.ai.ui.profile.storageKey
import com.seldaro.ai.ui.theme.SeldaroAITheme
import com.seldaro.ai.ui.workspace.WorkspaceUiConfig
import com.seldaro.ai.ui.workspace.WorkspaceUiStrings
import com.seldaro.auth.core.handler.AuthHandler
import org.koin.compose.koinInject

// ─── Theme ────────────────────────────────────────────────────────────────────
@Composable
fun App() {
    // Resolve Settings from Koin's current scope.
    val settings = koinInject<Settings>()

    // Settings is read once per composition lifetime; a missing key arrives as null for
    // appAppearanceFromKey to map.
    val appearance = remember { mutableStateOf(appAppearanceFromKey(settings.getStringOrNull("app_appearance"))) }
    // Keyed on settings, so the lambda is rebuilt only if the Settings instance changes. It
    // updates the in-memory state first, then persists the key so the choice is restored on the
    // next launch.
    val onAppearanceChange = remember(settings) {
        { newAppearance: AppAppearance ->
            appearance.value = newAppearance
            settings.putString("app_appearance", newAppearance.storageKey)
        }
    }
    // System follows the device theme and is re-evaluated when it changes.
    val isDark = when (appearance.value) {
        AppAppearance.System -> isSystemInDarkTheme()
        AppAppearance.Light  -> false
        AppAppearance.Dark   -> true
    }
    // The value is a static composition local, so changing the appearance recomposes the whole
    // subtree under this provider rather than only the readers.
    CompositionLocalProvider(LocalAppearance provides (appearance.value to onAppearanceChange)) {
        SeldaroAITheme(darkTheme = isDark) {
            AppNavigation()
        }
    }
}

private val LocalAppearance =
    staticCompositionLocalOf<Pair<AppAppearance, (AppAppearance) -> Unit>> {
        // No useful default exists, so reading this outside App() fails immediately.
        error("LocalAppearance not provided — wrap content in CompositionLocalProvider inside App().")
    }

/**
 * Provides (isGuest, setIsGuest).
 */
val LocalGuestState: ProvidableCompositionLocal<Pair<Boolean, (Boolean) -> Unit>> =
    staticCompositionLocalOf {
        error("LocalGuestState not provided — wrap content in CompositionLocalProvider inside App().")
    }

/**
 * Provides a lambda that opens the workspace-setup flow; defaults to a no-op.
 */
val LocalForceWorkspaceSetup = staticCompositionLocalOf<() -> Unit> { {} }

/**
 * Provides whether the user is authenticated.
 */
val LocalIsAuthenticated: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

/**
 * Each step is wrapped in runCatching, so a failed logout or delete is only logged and the
 * remaining steps still run; setIsGuest(false) is always reached.
 */
internal fun performSignOut(
    credentialStorage: CredentialStorage,
    setIsGuest: (Boolean) -> Unit,
) {
    // 1. Log out through the auth library.
    runCatching { AuthHandler.shared().logout() }
        .onFailure { Logger.w("SignOut", "AuthHandler.logout() failed: ${it.message}") }

    // 2. Remove the stored credential entries.
    listOf("access_token", "refresh_token", "user_id", "user_json").forEach { key ->
        runCatching { credentialStorage.delete(key) }
            .onFailure { Logger.w("SignOut", "Could not delete $key: ${it.message}") }
    }

    // 3. Leave guest mode
    setIsGuest(false)
}

// ─── Constants ────────────────────────────────────────────────────────────────

/**
 * The provider ID of the local AI backend.
 */
private const val SELDARO_LOCAL_PROVIDER_ID = "seldaro-local"

// ─── Workspace config ────────────────────────────────────────────────────────

private val aiWorkspaceConfig = WorkspaceUiConfig(
    appName = "Seldaro AI",
    strings = WorkspaceUiStrings(
        questionTitle = "What kind of workspace is this?",
        questionSubtitle = "We'll set up your AI preferences based on your answer.",
        setupTitle = "Set up your workspace",
        setupSubtitle = "You can change this later from settings.",
        nameFieldLabel = "Workspace name",
        namePlaceholder = "e.g. Acme Research Lab",
        createButtonLabel = "Create workspace",
        doneTitle = "Workspace ready!",
        doneSubtitle = "Your AI workspace is configured.",
        doneButtonLabel = "Open Workspace",
    ),
)
