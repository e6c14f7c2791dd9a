package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.ui.screens.training.components.LineageFacts
import java.util.concurrent.CancellationException

/**
 * Collect a record's lineage facts: eval losses from the job that produced it and the
 * number of feedback samples that carry a verdict. A lookup that fails leaves its fact null.
 */
internal suspend fun loadLineageFacts(controller: TrainingController, record: LocalModelRecord): LineageFacts {
    val jobId = record.lineage?.jobId
    // A record without lineage skips the job lookup, so both losses stay null.
    val summary = if (jobId == null) null else try {
        controller.get(jobId)?.summary
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }
    val example = try {
        controller.feedback(record.id)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }
    return LineageFacts(
        summary?.lastEvalLoss,
        summary?.baselineEvalLoss,
        example?.count { it.verdict != null }
    )
}
