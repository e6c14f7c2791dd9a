package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.spec.SpecLenses
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Look up [repo] at [revision] via [lookup] and record the outcome.
 *
 * On an exception or a null result the lookup state moves to [HubLookupState.Failed] with the error's
 * message, or a default one. On success the revision is pinned when the draft's base repo still matches
 * [repo], and the result is recorded as [HubLookupState.Resolved].
 */
private suspend fun resolveRevision(
    repo: String,
    revision: String?,
    model: TrainingWizardViewModel,
    lookup: HubLookup,
) {
    val outcome = try {
        Result.success(lookup.lookup(repo, revision))
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of being recorded as a
        // failed lookup.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
    val result = outcome.getOrNull()
    if (result == null) {
        // A null revision is shown as main in the default message.
        val message = outcome.exceptionOrNull()?.message
            ?: "The Hub returned no commit for $repo@${revision ?: "main"} — check the repo and revision."
        model._state.update {
            it.copy(hubLookup = HubLookupState.Failed(message))
        }
        return
    }
    // The draft can change while the lookup runs, so pin only if the trimmed base repo still
    // equals repo.
    if (model._state.value.draft[SpecLenses.BASE_REPO]?.trim() == repo) {
        model.dispatch(WizardAction.PinRevision(result.sha))
    }
    model._state.update { it.copy(hubLookup = HubLookupState.Resolved(result)) }
}
