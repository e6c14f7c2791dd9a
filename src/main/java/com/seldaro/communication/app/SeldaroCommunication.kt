package com.seldaro.communication.app

import com.seldaro.communication.call.repository.ICallRepository
import com.seldaro.communication.config.CommunicationConfig
import com.seldaro.communication.contact.repository.IContactSyncRepository
import com.seldaro.communication.conversation.repository.IConversationRepository
import com.seldaro.communication.event.repository.IEventRepository
import com.seldaro.communication.feed.repository.IFeedRepository
import com.seldaro.communication.job.repository.IJobRepository
import com.seldaro.communication.message.repository.IMessageRepository
import com.seldaro.communication.participant.directory.ChatParticipantDirectory
import com.seldaro.communication.profile.repository.IProfileRepository
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.communication.task.repository.ITaskRepository
import com.seldaro.core.constant.Environment
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger

import java.util.concurrent.CancellationException

import org.koin.core.error.InstanceCreationException
import org.koin.core.error.NoDefinitionFoundException
import org.koin.mp.KoinPlatform

/**
 * KMP entry point for Communication.
 *
 * Call one of the [setup] / [setupSandbox] overloads to store the account
 * credentials and, if enabled in [CommunicationConfig], bring up
 * [CommunicationSocket].
 */
class SeldaroCommunication internal constructor() {

    /**
     * Configures Communication credentials without changing the environment.
     *
     * @param sid         Your Seldaro Account SID
     * @param secret      Your Seldaro Auth Token / Secret
     * @param config      Optional [CommunicationConfig] controlling realtime.
     */
    fun setup(
        sid: String,
        secret: String,
        config: CommunicationConfig = CommunicationConfig()
    ) {
        setupInternal(
            sid = sid,
            secret = secret,
            environment = null,
            sandboxIp = null,
            config = config
        )
    }

    /** Same as [setup], additionally targeting the given [environment]. */
    fun setup(
        sid: String,
        secret: String,
        environment: Environment,
        config: CommunicationConfig = CommunicationConfig()
    ) {
        setupInternal(
            sid = sid,
            secret = secret,
            environment = environment,
            sandboxIp = null,
            config = config
        )
    }

    /**
     * Sandbox overload — points the configuration at a local / proxy host
     * given by [ip] instead of an [Environment].
     */
    fun setupSandbox(
        sid: String,
        secret: String,
        ip: String,
        config: CommunicationConfig = CommunicationConfig()
    ) {
        setupInternal(
            sid = sid,
            secret = secret,
            environment = null,
            sandboxIp = ip,
            config = config
        )
    }

    private fun setupInternal(
        sid: String,
        secret: String,
        environment: Environment?,
        sandboxIp: String?,
        config: CommunicationConfig
    ) {
        // Validation runs before teardown, so blank input throws IllegalArgumentException and
        // leaves the current socket, credentials and config untouched.
        require(sid.isNotBlank()) { "SeldaroCommunication.setup: sid must not be blank" }
        require(secret.isNotBlank()) { "SeldaroCommunication.setup: secret must not be blank" }
        // Only the sandbox overload passes an ip. A null ip comes from the other overloads and is
        // not checked.
        sandboxIp?.let {
            require(it.isNotBlank()) { "SeldaroCommunication.setupSandbox: ip must not be blank" }
        }

        // Tear down any existing socket before replacing the credentials,
        // so it does not keep running with the old ones.
        tearDownExistingSocket()

        // These are stored in the companion, so every instance and internal reader sees the latest
        // values. They are assigned before the socket setup call below.
        accountSid = sid
        accountSecret = secret
        this.config = config

        // Sandbox takes precedence over environment, though no overload passes both. With neither,
        // SeldaroConfig keeps whatever host it already had, so plain setup only replaces the
        // credentials.
        when {
            sandboxIp != null -> SeldaroConfig.shared().setup(sandboxIp)
            environment != null -> SeldaroConfig.shared().setup(environment)
        }
        // With realtime disabled, the socket stays torn down after a re-setup instead of
        // reconnecting.
        if (config.enableRealtime) {
            CommunicationSocket.shared().setup()
        }
    }

    /** The effective config after [setup]. */
    var config: CommunicationConfig = CommunicationConfig()
        private set

    /**
     * Resets every per-session repository and shuts down the socket so the
     * next [setup] call starts from a clean slate.
     */
    fun resetSession() {
        // Each step is isolated: a failure is logged and the rest of the
        // reset continues. CancellationException is rethrown. Components
        // that are not registered in Koin are skipped.
        resetStep("IConversationRepository") {
            koinGetOrNull<IConversationRepository>()?.reset()
        }
        resetStep("IMessageRepository") {
            koinGetOrNull<IMessageRepository>()?.reset()
        }
        resetStep("ChatParticipantDirectory") {
            koinGetOrNull<ChatParticipantDirectory>()?.reset()
        }
        resetStep("ITaskRepository") {
            koinGetOrNull<ITaskRepository>()?.reset()
        }
        resetStep("IEventRepository") {
            koinGetOrNull<IEventRepository>()?.reset()
        }
        resetStep("IJobRepository") {
            koinGetOrNull<IJobRepository>()?.reset()
        }
        resetStep("IFeedRepository") {
            koinGetOrNull<IFeedRepository>()?.reset()
        }
        resetStep("IProfileRepository") {
            koinGetOrNull<IProfileRepository>()?.reset()
        }
        resetStep("ICallRepository") {
            koinGetOrNull<ICallRepository>()?.reset()
        }
        resetStep("IContactSyncRepository") {
            koinGetOrNull<IContactSyncRepository>()?.reset()
        }
        resetStep("CommunicationSocket") {
            koinGetOrNull<CommunicationSocket>()?.shutdown()
        }
    }

    private inline fun resetStep(what: String, block: () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "resetSession: $what failed; continuing with the rest of the reset", t)
        }
    }

    /** Resolves [T] from the root Koin scope, or null if Koin or the definition is unavailable. */
    private inline fun <reified T : Any> koinGetOrNull(): T? =
        try {
            // This is null when Koin is not started or T has no definition. The catches cover
            // lookups that throw instead, such as a definition failing while its instance is
            // created.
            KoinPlatform.getKoinOrNull()?.getOrNull<T>()
        } catch (e: NoDefinitionFoundException) {
            null
        } catch (e: InstanceCreationException) {
            null
        }

    /**
     * Tears down the live socket. Failures are logged and ignored so that
     * the following [setup] still proceeds.
     */
    private fun tearDownExistingSocket() {
        // This also runs on the first setup call, before any socket was set up. Any failure is
        // only logged, so the new credentials are still applied.
        runCatching {
            CommunicationSocket.shared().teardown()
        }.onFailure { error ->
            SeldaroLogger.w(TAG, "teardown failed during re-setup: ${error.message}")
        }
    }

    companion object {
        private const val TAG = "SeldaroCommunication"

        /** Currently-configured SID; empty until [setup] is called. */
        internal var accountSid: String = ""
            private set

        /** Currently-configured secret; empty until [setup] is called. */
        internal var accountSecret: String = ""
            private set

        /** Koin lookup sugar. */
        fun shared(): SeldaroCommunication = KoinPlatform.getKoin().get()
    }
}
