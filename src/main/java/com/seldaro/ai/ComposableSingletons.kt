/*
 * Builds the app's root composable and the composables for each detail-pane route. appContent gets
 * its services from Koin and collects their state flows. It runs best-effort startup work once,
 * and reloads the business, org policy, plan and kill switches each time the user becomes
 * authenticated. Its UI is a chain of gates inside VersionGateHost: sign-in, then workspace setup,
 * then a loading splash, the profile gate and a trial or quota check before AiMainContent. Guest
 * mode, the auth flag and a trigger that forces workspace setup reach descendants through
 * composition locals.
 */
package com.seldaro.ai

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry

import com.seldaro.ai.admin.GatewayCatalogService
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.agent.ComputeAgentSubmitter
import com.seldaro.ai.agent.PendingEditsCheckpoint
import com.seldaro.ai.auth.RemoteKillSwitches
import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.auth.SubscriptionTier
import com.seldaro.ai.auth.computeTrialStatus
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.knowledge.KnowledgeSyncService
import com.seldaro.ai.marketplace.MarketplaceService
import com.seldaro.ai.packs.PackActivation
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.policy.reconcileTokenQuota
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.ui.auth.AiProfileGate
import com.seldaro.ai.ui.auth.AuthSession
import com.seldaro.ai.ui.auth.AuthUiConfig
import com.seldaro.ai.ui.screens.AgentRunsScreen
import com.seldaro.ai.ui.screens.GatewayCatalogScreen
import com.seldaro.ai.ui.screens.MarketplaceScreen
import com.seldaro.ai.ui.screens.OnboardingScreen
import com.seldaro.ai.ui.screens.StoreAgentScreen
import com.seldaro.ai.ui.screens.UpgradeRequiredScreen
import com.seldaro.ai.ui.screens.WebPreviewScreen
import com.seldaro.ai.ui.screens.models.ModelsHubScreen
import com.seldaro.ai.ui.screens.training.TrainingRequest
import com.seldaro.ai.ui.screens.training.TrainingRequests
import com.seldaro.ai.ui.screens.training.TrainingRoute
import com.seldaro.ai.ui.screens.training.rememberTrainingEnvironment
import com.seldaro.ai.ui.workspace.WorkspaceSetupScreen
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState
import com.seldaro.business.feature.business.repository.BusinessRepository
import com.seldaro.business.feature.business.viewModel.BusinessViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.printing.api.AppContextHolder

import java.util.concurrent.CancellationException

import kotlin.time.Clock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import org.koin.compose.koinInject
import org.koin.mp.KoinPlatform

// Composable lambdas for the app shell (see App.kt) and the navigation routes of its detail pane.

internal val appContent: @Composable () -> Unit = {
    val credentialStorage = koinInject<CredentialStorage>()
    val businessRepository = koinInject<BusinessRepository>()
    val businessVm = remember { BusinessViewModel() }
    val telemetry = koinInject<Telemetry>()
    val subscriptionRepository = koinInject<SubscriptionRepository>()
    val myBusiness by businessRepository.myBusiness.collectAsState()
    // The printing SDK scopes its print jobs by the business chosen here.
    LaunchedEffect(myBusiness.id) { AppContextHolder.businessId = myBusiness.id }
    val subscription by subscriptionRepository.subscription.collectAsState()
    val orgPolicyManager = koinInject<OrgPolicyManager>()
    val entitlements by orgPolicyManager.entitlements.collectAsState()
    val hasFetchedSuccessfully by orgPolicyManager.hasFetchedSuccessfully.collectAsState()
    val killSwitches = koinInject<RemoteKillSwitches>()
    val subscriptionGateEnabled by killSwitches.subscriptionGateEnabled.collectAsState()
    val appShellReady = remember { MutableStateFlow(false) }

    // Startup work; each step is best-effort so one failure doesn't block the rest.
    LaunchedEffect(Unit) {
        // The six runCatching calls run in turn on the effect's coroutine, so a slow refresh
        // delays the steps after it. Each call's exception is dropped so the later steps still
        // run.
        runCatching { telemetry.track("app_launch") }
        runCatching { subscriptionRepository.refresh() }
        runCatching { killSwitches.refresh() }
        runCatching { KoinPlatform.getKoin().get<KnowledgeSyncService>().start() }
        runCatching { KoinPlatform.getKoin().get<PendingEditsCheckpoint>().start() }
        runCatching { KoinPlatform.getKoin().get<PackActivation>().syncFromSettings() }
        // Starts as a child coroutine only after all the steps above have returned. The flag it
        // sets is handed to the loading splash further down.
        launch(Dispatchers.Default) {
            appShellReady.value = true
        }
    }

    val authState by AuthHandler.shared().authState.collectAsState()
    var guestMode by remember { mutableStateOf(false) }
    val isAuthenticated = authState is AuthState.Authenticated
    val trialStatus = remember(authState) {
        // Keyed on authState, so trial status is worked out again only when the auth state
        // changes, not as time passes. When the user is not authenticated, a null creation time is
        // passed.
        computeTrialStatus((authState as? AuthState.Authenticated)?.user?.createdAt, Clock.System.now())
    }
    // Set when the user chooses to continue past the upgrade screen.
    var upgradeBypassed by remember { mutableStateOf(false) }
    var forceWorkspaceSetup by remember { mutableStateOf(false) }

    LaunchedEffect(isAuthenticated) {
        // The effect restarts on each change of isAuthenticated. When the value turns false it
        // does nothing.
        if (isAuthenticated) {
            try {
                businessVm.loadBusiness()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Logger.w("WorkspaceGate", "loadBusiness failed; showing the workspace gate: ${e::class.simpleName}", e)
            }
            // The launch reads above ran before this session: read the org policy, plan and kill switches for it.
            runCatching { orgPolicyManager.refresh(); subscriptionRepository.refresh(); killSwitches.refresh() }
        }
    }

    val authUiConfig = remember {
        // Remembered with no keys, so the same config object is reused across recompositions.
        AuthUiConfig(
            "com.example.ai",
            "https://ai.example/terms",
            "https://ai.example/privacy",
            "Code intelligence for the AI era",
        )
    }

    CompositionLocalProvider(
        LocalGuestState provides (guestMode to { value: Boolean -> guestMode = value }),
        LocalIsAuthenticated provides isAuthenticated,
        LocalForceWorkspaceSetup provides { forceWorkspaceSetup = true },
    ) {
        // The branches are checked in order. For example, an authenticated user with a blank
        // business id gets workspace setup, and one with a business gets the loading splash and
        // the later gates.
        VersionGateHost {
            // A guest skips sign-in. Because the next branch also needs guestMode to be false, a
            // guest never sees workspace setup either.
            if (!isAuthenticated && !guestMode) {
                AuthGate(credentialStorage, authUiConfig) { _: AuthSession -> }
            } else if (!guestMode && (myBusiness.id.isBlank() || forceWorkspaceSetup)) {
                // Reached when the business id is blank or when a descendant has set
                // forceWorkspaceSetup through LocalForceWorkspaceSetup.
                LaunchSplash("Setting up your workspace\u2026") {
                    // The fourth argument is a cancel action given only when setup was forced, so
                    // a user with no business gets null and cannot leave. Finishing setup or
                    // signing out clears the forced flag.
                    WorkspaceSetupScreen(
                        aiWorkspaceConfig,
                        { _: Business -> forceWorkspaceSetup = false },
                        { msg: String -> Logger.e("WorkspaceGate", "WorkspaceSetupScreen reported error: $msg") },
                        if (forceWorkspaceSetup) ({ forceWorkspaceSetup = false }) else null,
                        {
                            // Clearing forceWorkspaceSetup after sign-out stops a later sign-in
                            // from reopening setup straight away.
                            performSignOut(credentialStorage) { guestMode = it }
                            forceWorkspaceSetup = false
                        },
                    )
                }
            } else {
                // Gets appShellReady, which the startup effect sets only once its steps are done.
                LaunchSplash("Nimbus Assistant is loading\u2026", appShellReady) {
                    // For example, an ended trial on the free tier makes trialEnded true. Any
                    // other tier keeps it false whatever the trial says.
                    val trialEnded = trialStatus.hasEnded && subscription.tier == SubscriptionTier.FREE
                    val tokenQuota = reconcileTokenQuota(entitlements, hasFetchedSuccessfully, subscription)
                    // An exhausted quota blocks only while the remote subscription gate switch is
                    // on. With the switch off, the main content still shows.
                    val quotaBlocked = subscriptionGateEnabled && tokenQuota.isExhausted
                    AiProfileGate("com.example.ai", true, { performSignOut(credentialStorage) { guestMode = it } }) {
                        // && binds tighter than ||, so this reads as (not trialEnded and not
                        // quotaBlocked) or upgradeBypassed. For example, with trialEnded true,
                        // quotaBlocked false and no bypass, the upgrade screen shows. Once
                        // onSubscriptionUpdated sets the bypass, the main content shows even while
                        // trialEnded stays true.
                        if (!trialEnded && !quotaBlocked || upgradeBypassed) {
                            AiMainContent()
                        } else {
                            // Signing out here also resets upgradeBypassed, so the next session
                            // starts gated again.
                            UpgradeRequiredScreen(
                                onSubscriptionUpdated = { upgradeBypassed = true },
                                onSignOut = {
                                    performSignOut(credentialStorage) { guestMode = it }
                                    upgradeBypassed = false
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Puts the whole of appContent inside WithVersionBadge.
 */
internal val versionBadgeContent: @Composable () -> Unit = {
    WithVersionBadge(appContent)
}

/**
 * Gets the run store and the submitter from Koin when it is composed and passes both to the runs
 * screen.
 */
internal val agentRunsRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val store = koinInject<AgentRunStore>()

    val submitter = koinInject<ComputeAgentSubmitter>()

    AgentRunsScreen(store, submitter)
}

/**
 * Gets one service from Koin and passes it to the screen. The store-agent and gateway-catalog
 * routes follow the same pattern.
 */
internal val marketplaceRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val service = koinInject<MarketplaceService>()

    MarketplaceScreen(service)
}

internal val storeAgentRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val service = koinInject<CommerceAgentService>()

    StoreAgentScreen(service)
}

/**
 * Takes no services; the screen is composed with no arguments, as are the models-hub and
 * onboarding routes.
 */
internal val webPreviewRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    WebPreviewScreen()
}

internal val modelsHubRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ModelsHubScreen()
}

/**
 * The hub lookup builds the training environment. The callback wraps the string the screen passes
 * in a ChatWith request and posts it on TrainingRequests.
 */
internal val trainingRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val lookup = rememberHubLookup()

    val env = rememberTrainingEnvironment(lookup)

    TrainingRoute(env, { m: String -> TrainingRequests.post(TrainingRequest.ChatWith(m)) })
}

internal val gatewayCatalogRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val service = koinInject<GatewayCatalogService>()

    GatewayCatalogScreen(service)
}

internal val onboardingRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    OnboardingScreen()
}

