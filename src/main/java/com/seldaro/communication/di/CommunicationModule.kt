package com.seldaro.communication.di

import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.call.client.CallClient
import com.seldaro.communication.call.handler.CallHandler
import com.seldaro.communication.call.handler.ICallHandler
import com.seldaro.communication.call.network.CallNetwork
import com.seldaro.communication.call.network.ICallNetwork
import com.seldaro.communication.call.orchestrator.CallOrchestrator
import com.seldaro.communication.call.repository.CallRepository
import com.seldaro.communication.call.repository.ICallRepository
import com.seldaro.communication.call.viewModel.InCallViewModel
import com.seldaro.communication.call.webrtc.IceServerProvider
import com.seldaro.communication.contact.handler.ContactSyncHandler
import com.seldaro.communication.contact.handler.IContactSyncHandler
import com.seldaro.communication.contact.network.ContactSyncNetwork
import com.seldaro.communication.contact.network.IContactSyncNetwork
import com.seldaro.communication.contact.repository.ContactSyncRepository
import com.seldaro.communication.contact.repository.IContactSyncRepository
import com.seldaro.communication.conversation.handler.ConversationHandler
import com.seldaro.communication.conversation.handler.IConversationHandler
import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.communication.conversation.network.IConversationNetwork
import com.seldaro.communication.conversation.repository.ConversationRepository
import com.seldaro.communication.conversation.repository.IConversationRepository
import com.seldaro.communication.event.handler.EventHandler
import com.seldaro.communication.event.handler.IEventHandler
import com.seldaro.communication.event.network.EventNetwork
import com.seldaro.communication.event.network.IEventNetwork
import com.seldaro.communication.event.repository.EventRepository
import com.seldaro.communication.event.repository.IEventRepository
import com.seldaro.communication.feed.handler.FeedHandler
import com.seldaro.communication.feed.handler.IFeedHandler
import com.seldaro.communication.feed.network.CommunicationFeedNetwork
import com.seldaro.communication.feed.network.ICommunicationFeedNetwork
import com.seldaro.communication.feed.repository.FeedRepository
import com.seldaro.communication.feed.repository.IFeedRepository
import com.seldaro.communication.job.handler.IJobHandler
import com.seldaro.communication.job.handler.JobHandler
import com.seldaro.communication.job.network.IJobNetwork
import com.seldaro.communication.job.network.JobNetwork
import com.seldaro.communication.job.repository.IJobRepository
import com.seldaro.communication.job.repository.JobRepository
import com.seldaro.communication.message.handler.IMessageHandler
import com.seldaro.communication.message.handler.MessageHandler
import com.seldaro.communication.message.network.IMessageNetwork
import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.communication.message.repository.IMessageRepository
import com.seldaro.communication.message.repository.MessageRepository
import com.seldaro.communication.participant.directory.ChatParticipantDirectory
import com.seldaro.communication.profile.handler.IProfileHandler
import com.seldaro.communication.profile.handler.ProfileHandler
import com.seldaro.communication.profile.network.IProfileNetwork
import com.seldaro.communication.profile.network.ProfileNetwork
import com.seldaro.communication.profile.repository.IProfileRepository
import com.seldaro.communication.profile.repository.ProfileRepository
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.communication.task.handler.ITaskHandler
import com.seldaro.communication.task.handler.TaskHandler
import com.seldaro.communication.task.network.ITaskNetwork
import com.seldaro.communication.task.network.TaskNetwork
import com.seldaro.communication.task.repository.ITaskRepository
import com.seldaro.communication.task.repository.TaskRepository
import com.seldaro.communication.userplatformprofile.network.IUserPlatformProfileNetwork
import com.seldaro.communication.userplatformprofile.network.UserPlatformProfileNetwork
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.multitenant.TenantSwitchBroadcast

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.onSubscription

import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Koin wiring for the whole communication layer.
 *
 *  - Handlers, repositories and networks are singletons, bound to their
 *    interfaces where one exists.
 *  - Repositories (and the participant directory) are wrapped in
 *    [resetOnSessionEnd], so a tenant session end drops their state.
 *  - [CallClient], [CallOrchestrator] and [InCallViewModel] are factories.
 */
val communicationModule = module {

    single { SeldaroCommunication() }

    // Conversation graph; the repository is reset on session end.
    single { ConversationHandler() } bind IConversationHandler::class
    // Koin builds singletons on first resolution, so this repository only starts listening for
    // session ends once something first asks for it.
    single { ConversationRepository().resetOnSessionEnd { it.reset() } } bind IConversationRepository::class
    single { ConversationNetwork() } bind IConversationNetwork::class

    // Message graph; the repository is reset on session end.
    single { MessageHandler() } bind IMessageHandler::class
    single { MessageRepository().resetOnSessionEnd { it.reset() } } bind IMessageRepository::class
    single { MessageNetwork() } bind IMessageNetwork::class

    // The realtime transport; never reset.
    single { CommunicationSocket() }

    // Chat participant directory, reset on session end.
    single { ChatParticipantDirectory().resetOnSessionEnd { it.reset() } }

    // Call stack. Handler, repository, network and ICE servers are singletons;
    // client, orchestrator and ViewModel are created per request.
    single { CallHandler() } bind ICallHandler::class
    // Only the repository is reset. The handler and network singletons keep living across session
    // ends.
    single { CallRepository().resetOnSessionEnd { it.reset() } } bind ICallRepository::class
    single { CallNetwork() } bind ICallNetwork::class
    single { IceServerProvider() }
    // Every resolution yields a new client; clients are not shared between calls.
    factory { CallClient() }
    // Each orchestrator gets its own fresh CallClient but the one shared CommunicationSocket
    // singleton.
    factory { CallOrchestrator(get<CallClient>(), get<CommunicationSocket>()) }
    // A new ViewModel per request, so in-call state does not outlive the screen that requested it.
    factory { InCallViewModel() }

    // Contact sync graph; the repository is reset on session end.
    single { ContactSyncHandler() } bind IContactSyncHandler::class
    single { ContactSyncRepository().resetOnSessionEnd { it.reset() } } bind IContactSyncRepository::class
    single { ContactSyncNetwork() } bind IContactSyncNetwork::class

    // Communication feed graph; the repository is reset on session end.
    single { FeedHandler() } bind IFeedHandler::class
    single { FeedRepository().resetOnSessionEnd { it.reset() } } bind IFeedRepository::class
    single { CommunicationFeedNetwork() } bind ICommunicationFeedNetwork::class

    // Work graphs (events, tasks, jobs): handler -> repository -> network,
    // each repository reset on session end.
    single { EventHandler() } bind IEventHandler::class
    single { EventRepository().resetOnSessionEnd { it.reset() } } bind IEventRepository::class
    single { EventNetwork() } bind IEventNetwork::class

    single { TaskHandler() } bind ITaskHandler::class
    single { TaskRepository().resetOnSessionEnd { it.reset() } } bind ITaskRepository::class
    single { TaskNetwork() } bind ITaskNetwork::class

    single { JobHandler() } bind IJobHandler::class
    single { JobRepository().resetOnSessionEnd { it.reset() } } bind IJobRepository::class
    single { JobNetwork() } bind IJobNetwork::class

    // Profile graph; the repository is reset on session end.
    single { ProfileHandler() } bind IProfileHandler::class
    single { ProfileRepository().resetOnSessionEnd { it.reset() } } bind IProfileRepository::class
    single { ProfileNetwork() } bind IProfileNetwork::class

    // No repository or reset hook is registered for this graph, so nothing here is cleared on
    // session end.
    single { UserPlatformProfileNetwork() } bind IUserPlatformProfileNetwork::class
}

/**
 * Log tag shared by the scope's exception handler and the per-instance reset failure log below.
 */
private const val SESSION_RESET_TAG = "CommunicationSessionReset"

/**
 * Scope running the session-end collectors; a failing collector is logged and
 * does not cancel the others.
 */
private val sessionResetScope = CoroutineScope(
    SupervisorJob() +
        Dispatchers.Default +
        CoroutineExceptionHandler { _, exception ->
            SeldaroLogger.e(
                SESSION_RESET_TAG,
                "Session-reset collector failed; the scope keeps running.",
                exception,
            )
        },
)

/**
 * Calls [reset] on this instance every time [TenantSwitchBroadcast] emits a
 * session end, and returns the instance unchanged.
 *
 * The collector starts [CoroutineStart.UNDISPATCHED], so the subscription is
 * live when this function returns. The value already in the replay cache at
 * subscription time is captured and skipped once, so subscribing does not
 * trigger a reset by itself.
 */
fun <T : Any> T.resetOnSessionEnd(reset: (T) -> Unit): T {
    // Captured here because inside `launch` the receiver `this` is the CoroutineScope, not the
    // instance being reset.
    val target = this
    // Undispatched start runs up to the first suspension in `collect` on the calling thread. A
    // session end emitted right after the singleton is built is therefore already observed.
    // Nothing in this file cancels this scope, so each collector and the instance it holds live
    // for the life of the process.
    sessionResetScope.launch(start = CoroutineStart.UNDISPATCHED) {
        // Replayed value captured on subscription, skipped once.
        var replayed: String? = null
        // If the replay cache is empty at subscription, `replayed` stays null and the first
        // emission resets normally.
        TenantSwitchBroadcast.events
            .onSubscription { replayed = TenantSwitchBroadcast.events.replayCache.lastOrNull() }
            .collect { s ->
                val element = replayed
                // Cleared before the comparison so the skip applies at most once per subscription,
                // whether or not the first element matched.
                replayed = null
                // Only the first collected element can match the captured replay value. A later
                // session end carrying an equal value still triggers a reset, because `replayed`
                // is cleared before the check.
                if (element != null && s == element) return@collect
                try {
                    reset(target)
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the collector or its scope is not swallowed by
                    // the Throwable branch below and logged as a reset failure.
                    throw e
                } catch (e: Throwable) {
                    // A failing reset is logged; the subscription stays alive.
                    SeldaroLogger.e(
                        SESSION_RESET_TAG,
                        "reset() of ${target::class.simpleName} threw on a session end; " +
                            "the subscription is kept alive.",
                        e,
                    )
                }
            }
    }
    // Returns the receiver unchanged so the call can sit inside a `single { }` definition and be
    // bound to its interface.
    return this
}
