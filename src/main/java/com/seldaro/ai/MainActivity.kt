package com.seldaro.ai

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.ai.agent.AgentRegistry
import com.seldaro.ai.mcp.MobileMcpUrlHandler
import com.seldaro.ai.packs.PackActivation
import com.seldaro.ai.packs.PackRegistry
import com.seldaro.ai.platform.AndroidAppContext
import com.seldaro.ai.platform.AndroidImagePicker
import com.seldaro.ai.platform.AndroidMediaPicker
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.KeystoreStoreRecovery
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.userHomeDirectory
import com.seldaro.ai.platform.warnIfPinsAreUnset
import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.app.PlatformType
import com.seldaro.core.constant.Environment
import com.seldaro.core.location.LocationManager
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.network.AppJson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class MainActivity : ComponentActivity() {

  private val activityScope =
    CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  private val imagePickerLauncher =
    registerForActivityResult(AndroidImagePicker.contract()) { uri ->
      AndroidImagePicker.deliver(uri)
    }

  private val mediaPickerLauncher =
    registerForActivityResult(AndroidMediaPicker.contract()) { uri ->
      AndroidMediaPicker.deliver(uri)
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()

    // Provide the application context to platform code.
    AndroidAppContext.set(this)
    LocationManager.init(this)
    // Recover the Keystore-backed stores before anything reads them.
    KeystoreStoreRecovery.recoverAtLaunch(this)

    // Register the platform file pickers before the activity reaches STARTED.
    AndroidImagePicker.register(imagePickerLauncher)
    AndroidMediaPicker.register(mediaPickerLauncher)

    initSeldaroSdk(
      AppStartupConfig(
        appName       = "Nimbus Assistant",
        tagline       = "Your AI assistant, everywhere",
        platformType  = PlatformType.Android,
        environment   = Environment.prod,
        serverUrl     = System.getProperty("seldaro.server.url"),
      )
    )

    // Warn when certificate pins are unset.
    warnIfPinsAreUnset()

    restoreSession()
    loadUserExtensions()

    setContent {
      MainViewController()
    }

    handleDeepLink(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    handleDeepLink(intent)
  }

  override fun onDestroy() {
    // Drop in-flight session-restore, deep-link and extension-loading tasks and release the
    // file-picker result slots so nothing outlives the Activity.
    activityScope.cancel()
    AndroidImagePicker.unregister()
    AndroidMediaPicker.unregister()
    super.onDestroy()
  }

  // -------------------------------------------------------------------------
  // Session restoration
  // -------------------------------------------------------------------------

  /**
   * Restores a previously persisted session (tokens + user) into [AuthHandler] before the UI
   * renders, so a returning user goes straight past Login. Tokens are read from
   * [CredentialStorage]. On any restore problem the app simply shows Login.
   */
  private fun restoreSession() {
    activityScope.launch {
      try {
        val storage = KoinPlatform.getKoin().get<CredentialStorage>()
        val token = storage.get("access_token").orEmpty()
        val refreshToken = storage.get("refresh_token").orEmpty()
        val userJson = storage.get("user_json").orEmpty()
        if (token.isNotEmpty() && userJson.isNotEmpty()) {
          val user = AppJson.json.decodeFromString(SeldaroUser.serializer(), userJson)
          AuthHandler.shared().storeSession(user, token, refreshToken)
        }
        // Set the logged-in flag from the (possibly restored) session so the UI knows
        // whether to show the auth gate.
        AuthHandler.shared().checkIfLoggedIn()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        // Restore is best-effort; never crash the launch over it.
        Logger.w(TAG, "Session restore failed; showing the auth gate: ${e.javaClass.name}")
      }
    }
  }

  // -------------------------------------------------------------------------
  // Deep link — seldaro-ai:// (native UI)
  // -------------------------------------------------------------------------

  private fun handleDeepLink(intent: Intent?) {
    val uri = intent?.data?.toString() ?: return
    if (!uri.startsWith("seldaro-ai://")) return
    activityScope.launch {
      val result = try {
        KoinPlatform.getKoin().get<MobileMcpUrlHandler>().handle(uri)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Logger.w(TAG, "Deep-link dispatch failed: ${e.message}")
        null
      }
      // Report the handler's result back to the caller when there is one.
      if (result != null) {
        setResult(RESULT_OK, Intent().putExtra(EXTRA_MCP_RESULT, result))
      }
    }
  }

  // -------------------------------------------------------------------------
  // User extensions — agents + domain packs.
  // Both subsystems live in <home>/.seldaro/ (agents, packs dirs).
  // -------------------------------------------------------------------------

  private fun loadUserExtensions() {
    activityScope.launch(Dispatchers.IO) {
      val koin = KoinPlatform.getKoin()
      val baseDir = userHomeDirectory() ?: run {
        Logger.w(TAG, "No app root available; user agents and packs not loaded.")
        return@launch
      }
      val fileSystem = koin.get<FileSystem>()

      // User agents under <home>/.seldaro/agents
      try {
        val agentRegistry = koin.get<AgentRegistry>()
        agentRegistry.loadUserAgents(agentsDir = "$baseDir/.seldaro/agents", fileSystem = fileSystem)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Logger.w(TAG, "User agent definitions not loaded: ${e.message}")
      }

      // Domain packs under <home>/.seldaro/packs, then re-sync pack activation from settings
      try {
        val packRegistry   = koin.get<PackRegistry>()
        packRegistry.loadUserPacks(packsDir = "$baseDir/.seldaro/packs", fileSystem = fileSystem)
        koin.get<PackActivation>().syncFromSettings()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Logger.w(TAG, "Domain packs not loaded: ${e.message}")
      }
    }
  }

  private companion object {
    const val TAG = "MainActivity"
    /** Extra carrying the result of an MCP-bridge deep-link (see MobileMcpUrlHandler). */
    const val EXTRA_MCP_RESULT = "result"
  }
}
