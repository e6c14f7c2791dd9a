package com.seldaro.ai.di

import com.seldaro.ai.auth.KtorRemoteKillSwitches
import com.seldaro.ai.auth.KtorSubscriptionRepository
import com.seldaro.ai.auth.RemoteKillSwitches
import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.mesh.MeshServingControl
import com.seldaro.ai.mesh.NoopMeshServingControl
import com.seldaro.ai.mesh.WebSocketMeshControlChannel
import com.seldaro.business.feature.business.repository.BusinessRepository
import com.seldaro.mesh.transport.MeshControlChannel
import org.koin.dsl.module

val subscriptionModule = module {
    /**
     * [SubscriptionRepository] backed by [KtorSubscriptionRepository].
     */
    single<SubscriptionRepository> { KtorSubscriptionRepository(get(), get()) }

    /**
     * [RemoteKillSwitches] backed by [KtorRemoteKillSwitches].
     */
    single<RemoteKillSwitches> {
        // Resolved once, when this singleton is first created; only the business id is re-read, so
        // switching businesses needs no new instance.
        val businessRepository = get<BusinessRepository>()
        // Reads the current business id each time it is asked for.
        KtorRemoteKillSwitches(get(), get()) {
            businessRepository.myBusiness.value.id
        }
    }
}

/**
 * The mesh control channel and mesh serving control.
 */
val meshModule = module {
    // Every consumer shares this one channel instance.
    single<MeshControlChannel> { WebSocketMeshControlChannel(get(), get()) }
    single<MeshServingControl> { NoopMeshServingControl() }
}

val agentModule = module {
    agentModuleLambda0(this)
}
