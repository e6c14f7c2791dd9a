/*
 * Checks that clearing the unset LoRA dropout through its lens leaves the parsed draft equal, so
 * the empty lora block is kept.
 */
package com.seldaro.ai.training.spec

import org.junit.Assert.assertEquals
import org.junit.Test

class TrainingSpecDraftTest {
    @Test
    fun `clearing an unset LoRA field keeps the LoRA block the spec wrote`() {
        val draft = TrainingSpecDraft.parse(
            """{"spec_version":1,"name":"n","method":{"objective":"sft","adapter":"lora","lora":{}}}""",
        ).draft!!
        assertEquals(draft, draft.with(SpecLenses.LORA_DROPOUT, null))
    }
}
