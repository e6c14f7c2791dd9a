/*
 * Checks how TrainingWizardReducer.reduce handles SetBackend on a fresh TrainingSpecDraft, feeding
 * each resulting draft into the next step and reading fields through SpecLenses.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.TrainingSpecDraft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TrainingWizardReducerTest {
    @Test
    fun backendCpuForcesNoAcceleratorAndLeavingItClearsThatAndNullDropsBackend() {
        // Choosing the CPU backend sets REQUIRE_ACCELERATOR to false, not just leaving it unset.
        val cpu = TrainingWizardReducer.reduce(TrainingSpecDraft.new("t"), WizardAction.SetBackend("hf-cpu"))
        assertEquals(false, cpu.get(SpecLenses.REQUIRE_ACCELERATOR))
        // Moving to another backend must clear that forced flag back to null while storing the new
        // backend.
        val gpu = TrainingWizardReducer.reduce(cpu, WizardAction.SetBackend("hf-cuda"))
        assertEquals("hf-cuda", gpu.get(SpecLenses.BACKEND))
        assertNull(gpu.get(SpecLenses.REQUIRE_ACCELERATOR))
        assertNull(TrainingWizardReducer.reduce(gpu, WizardAction.SetBackend(null)).get(SpecLenses.BACKEND))
    }
}
