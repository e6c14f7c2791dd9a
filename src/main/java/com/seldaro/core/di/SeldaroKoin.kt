/*
 * Wraps the global Koin context: it starts Koin or adds modules to a running context, resolves
 * instances from the root scope, and stops Koin only when it is running.
 */
package com.seldaro.core.di

import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.error.InstanceCreationException
import org.koin.core.error.NoDefinitionFoundException
import org.koin.core.module.Module
import org.koin.mp.KoinPlatform
import org.koin.mp.KoinPlatformTools

object SeldaroKoin {
    fun isStarted(): Boolean = KoinPlatformTools.defaultContext().getOrNull() != null

    /**
     * A call made while Koin is running loads the modules into that context and creates their
     * eager instances, rather than starting Koin again.
     */
    fun init(modules: List<Module>) {
        if (isStarted()) {
            KoinPlatform.getKoin().loadModules(modules, createEagerInstances = true)
        } else {
            startKoin { modules(modules) }
        }
    }

    /** The running Koin instance; throws when Koin isn't started. */
    val koin: Koin get() = KoinPlatform.getKoin()

    inline fun <reified T : Any> get(): T = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    /**
     * Returns null when Koin isn't started, when no definition exists, or when creating the
     * instance fails.
     */
    inline fun <reified T : Any> getOrNull(): T? {
        return try {
            KoinPlatform.getKoinOrNull()?.scopeRegistry?.rootScope?.getOrNull<T>()
        } catch (_: NoDefinitionFoundException) {
            null
        } catch (_: InstanceCreationException) {
            null
        }
    }

    fun stop() {
        if (isStarted()) stopKoin()
    }
}
