package com.seldaro.ai.di

import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.EditStagingInterceptor
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.newPendingEdit
import org.koin.core.scope.Scope

/**
 * Stages file edits in [PendingEditsStore] for review in Refactor Preview instead of writing
 * them directly. Staging is on unless the `stage_edits_for_review` setting is false.
 */
class AgentModuleEditStagingInterceptor(scope: Scope) : EditStagingInterceptor {
    private val store = scope.get<PendingEditsStore>()
    private val settings = scope.get<Settings>()

    /**
     * The setting is read on every call, so a toggle applies to the next edit. A missing key
     * counts as enabled.
     */
    override fun isStagingEnabled(): Boolean =
        settings.getBoolean(key = "stage_edits_for_review", defaultValue = true)

    override suspend fun stage(
        filePath: String,
        originalContent: String,
        newContent: String,
        rationale: String,
    ): String {
        val edit = newPendingEdit(
            filePath = filePath,
            originalContent = originalContent,
            newContent = newContent,
            rationale = rationale,
        )
        store.stage(edit)
        // Only the first 8 characters of the id are shown; a shorter id appears whole.
        return "Staged edit to $filePath — see Refactor Preview to apply or revert. " +
            "(id=${edit.id.take(8)})"
    }

    /**
     * Applied or reverted edits are skipped, so null means no pending content for this path.
     */
    override suspend fun readStaged(filePath: String): String? =
        // Newest matching pending edit wins.
        store.edits.value
            .lastOrNull { it.filePath == filePath && it.status == PendingEdit.Status.Pending }
            ?.newContent
}
