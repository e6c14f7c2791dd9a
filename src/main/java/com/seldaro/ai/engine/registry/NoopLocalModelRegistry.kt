/*
 * Satisfies the registry interface without any storage behind it: queries return empty lists, null
 * or an unknown loadability, and each mutating operation reports a failure carrying the
 * registry-unavailable code and one shared message.
 */
package com.seldaro.ai.engine.registry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf

/** Registry stub for platforms without a local model registry; every operation fails or is empty. */
object NoopLocalModelRegistry : LocalModelRegistry {
    private const val MESSAGE = "The local model registry is not available on this platform."

    /**
     * Nothing ever writes to this flow, so collectors of records only ever see the empty list.
     */
    private val empty = MutableStateFlow<List<LocalModelRecord>>(emptyList())
    override val records: StateFlow<List<LocalModelRecord>> = empty.asStateFlow()

    override suspend fun refresh(): List<LocalModelRecord> = emptyList()

    /**
     * Emits the single failure event and then completes, so collectors finish at once.
     */
    override fun import(request: ImportRequest): Flow<ImportProgress> =
        flowOf(ImportProgress.Failed(RegistryCodes.REGISTRY_UNAVAILABLE, MESSAGE))

    override suspend fun promoteTrained(artifact: TrainedArtifact): PromoteResult =
        PromoteResult.Failed(RegistryCodes.REGISTRY_UNAVAILABLE, MESSAGE)

    override suspend fun registerLineageOnly(record: LocalModelRecord): PromoteResult =
        PromoteResult.Failed(RegistryCodes.REGISTRY_UNAVAILABLE, MESSAGE)

    override suspend fun remove(id: String): RemoveResult =
        RemoveResult.Failed(id, RegistryCodes.REGISTRY_UNAVAILABLE, MESSAGE)

    override fun rehash(id: String): Flow<ImportProgress> =
        flowOf(ImportProgress.Failed(RegistryCodes.REGISTRY_UNAVAILABLE, MESSAGE))

    override suspend fun chatModels(): List<LocalModelRecord> = emptyList()

    /**
     * Reports an unknown state rather than a failure, leaving the decision to the caller.
     */
    override suspend fun checkLoadable(id: String): Loadability = Loadability.Unknown(id)

    override suspend fun get(id: String): LocalModelRecord? = null
}
