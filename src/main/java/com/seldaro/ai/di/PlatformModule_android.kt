/*
 * Builds the Koin dependency graph for Android, with each binding held as a single shared
 * instance. The file system, credential storage and process runner are taken from the
 * AndroidPlatformProvider built from the app Context, so several bindings depend on that provider.
 * createDatabase turns a driver from the factory into the app database.
 */
package com.seldaro.ai.di

import android.content.Context
import com.seldaro.ai.RemoteAppPolicyService
import com.seldaro.ai.ai.SeldaroLocalLlmProvider
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.engine.registry.NoopLocalModelRegistry
import com.seldaro.ai.training.SettingsTrainingTargetsStore
import com.seldaro.ai.training.TrainingTargetsStore
import com.seldaro.ai.training.remote.DefaultRemoteTrainingClients
import com.seldaro.ai.training.remote.RemoteTrainingClients
import com.seldaro.ai.db.DatabaseDriverFactory
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.engine.AndroidLocalModelManager
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.localModelsDir
import com.seldaro.ai.llama.AndroidLlamaEngine
import com.seldaro.ai.llama.LlamaEngine
import com.seldaro.ai.platform.AndroidAppContext
import com.seldaro.ai.platform.AndroidFileWatcher
import com.seldaro.ai.platform.AndroidPlatformProvider
import com.seldaro.ai.platform.AndroidProcessRunner
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.DebouncedFileWatcher
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.FileWatcher
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.platform.PlatformProvider
import com.seldaro.ai.platform.ProcessRunner
import io.ktor.client.HttpClient
import org.koin.core.module.Module
import org.koin.dsl.module

fun platformModule(): Module = module {
    // One Android context provider for the entire graph.
    single<Context> { AndroidAppContext.require() }
    single<PlatformProvider> { AndroidPlatformProvider(get()) }
    single<FileSystem> { get<PlatformProvider>().fileSystem }
    single<CredentialStorage> { get<PlatformProvider>().credentialStorage }
    // Falls back to a plain AndroidProcessRunner when the provider offers no process runner.
    single<ProcessRunner> { get<PlatformProvider>().processRunner ?: AndroidProcessRunner() }
    single<DatabaseDriverFactory> { DatabaseDriverFactory(get()) }
    single<PlatformCapabilities> { PlatformCapabilities.Android }
    // The Android watcher is wrapped in a debouncing decorator, so consumers receive events
    // through DebouncedFileWatcher.
    single<FileWatcher> { DebouncedFileWatcher(AndroidFileWatcher()) }
    // The offline engine.
    single<LlamaEngine> { AndroidLlamaEngine() }
    single {
        // The remote chat lookup casts the RemoteTrainingClients binding to
        // DefaultRemoteTrainingClients. It holds only while that interface is bound to that class
        // below; another binding would throw ClassCastException on first resolution.
        SeldaroLocalLlmProvider(get(), get(), targets = get(),
            remoteChat = (get<RemoteTrainingClients>() as DefaultRemoteTrainingClients).chatClients::forTarget)
    }
    // Training targets, their remote clients, the installed-model registry and the app policy,
    // as the UI looks them up.
    single<TrainingTargetsStore> { SettingsTrainingTargetsStore(get(), get()) }
    single<RemoteTrainingClients> { DefaultRemoteTrainingClients(get(), get()) }
    // On Android, installed-model lookups go to a no-op registry object.
    single<LocalModelRegistry> { NoopLocalModelRegistry }
    single { RemoteAppPolicyService(get()) }
    single<LocalModelManager> {
        // The token is read lazily on each call so a saved token is picked up
        // without a restart.
        val credentials = get<CredentialStorage>()
        // Models are stored under the platform's local models directory. When no token is saved,
        // the provider lambda yields an empty string rather than null.
        AndroidLocalModelManager(
            get<HttpClient>(),
            localModelsDir(get<PlatformProvider>()),
            { credentials.get("huggingface_token").orEmpty() },
        )
    }
}

/** Android database from the platform-specific driver. */
fun createDatabase(driverFactory: DatabaseDriverFactory): SeldaroDatabase =
    SeldaroDatabase(driverFactory.createDriver())
