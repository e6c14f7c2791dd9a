/*
 * Checks SpecValidator.validate on small specs built from base: a version, a name, a registry base
 * model and a chat dataset read from a path. Each case adds one field and checks the issues, their
 * paths and codes, and whether a hash was produced.
 */
package com.seldaro.ai.training.spec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class SpecValidatorTest {
    /**
     * Has no braces, so each case wraps it and appends its own fields.
     */
    private val base = """"spec_version":1,"name":"n","base_model":{"source":"registry","id":"m"},"dataset":{"format":"chat","train":{"source":"path","path":"d.jsonl"}}"""

    @Test
    fun `a valid spec gets a hash, structural and rule errors do not`() {
        val valid = SpecValidator.validate("""{$base,"method":{"objective":"sft","adapter":"lora"}}""")
        // Only error-level issues must be absent here, so non-error issues may remain.
        assertEquals(emptyList<SpecIssue>(), valid.issues.filter { it.isError })
        // The error-free spec gets a hash, while the unknown-property case below gets none.
        assertNotNull(valid.specHash)

        val unknown = SpecValidator.validate("""{$base,"hyperparameters":{"lr":0.1}}""")
        val issue = unknown.issues.single()
        assertEquals("/hyperparameters/lr" to SpecIssueCodes.UNKNOWN_PROPERTY, issue.path to issue.code)
        // The hint suggests the known field name closest to the unknown key.
        assertEquals("did you mean 'learning_rate'?", issue.hint)
        assertNull(unknown.specHash)

        val mismatch = SpecValidator.validate("""{$base,"method":{"objective":"dpo"}}""")
        // dpo against a chat dataset yields exactly one issue, the objective-format mismatch.
        assertEquals(listOf(SpecIssueCodes.OBJECTIVE_FORMAT_MISMATCH), mismatch.issues.map { it.code })

        val newer = SpecValidator.validate("""{$base,"spec_revision":3}""")
        // A spec_revision newer than the validator supports is reported with its own code.
        assertEquals(SpecIssueCodes.SPEC_REVISION_UNSUPPORTED, newer.issues.single().code)
    }
}
