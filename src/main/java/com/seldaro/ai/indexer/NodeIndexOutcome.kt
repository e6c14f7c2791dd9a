package com.seldaro.ai.indexer

import com.seldaro.ai.agent.HeadlessGroundingNotice

/**
 * Outcome of building a node's index, mapped onto
 * [HeadlessGroundingNotice.IndexState].
 *
 * A fully semantic-ready index ([Indexed] with `semanticReady == true`) maps to
 * [HeadlessGroundingNotice.IndexState.COMPLETE]; [Indexed] without embeddings
 * maps to [HeadlessGroundingNotice.IndexState.LEXICAL_ONLY], [Partial] to
 * [HeadlessGroundingNotice.IndexState.PARTIAL], and [Failed] / [Skipped] to
 * [HeadlessGroundingNotice.IndexState.NONE].
 */
sealed interface NodeIndexOutcome {

    /** Ingest finished. [semanticReady] false ⇒ the index was written
     *  **lexical-only**, without embeddings. */
    data class Indexed(val files: Int, val semanticReady: Boolean, val detail: String) :
        NodeIndexOutcome {
        /**
         * This is declared in the body, so it is left out of equals, hashCode and toString, and
         * copy recomputes it from semanticReady.
         */
        override val state: HeadlessGroundingNotice.IndexState =
            if (semanticReady) HeadlessGroundingNotice.IndexState.COMPLETE
            else HeadlessGroundingNotice.IndexState.LEXICAL_ONLY

        /**
         * For example, 3 files with detail "ok" and no embeddings gives "indexed 3 file(s) — ok
         * (no embeddings)".
         */
        override val summary: String =
            "indexed $files file(s) — $detail" + if (semanticReady) "" else " (no embeddings)"
    }

    /** The budget ran out mid-ingest; only [processedFiles] of [totalFiles]
     *  were indexed. */
    data class Partial(val processedFiles: Int, val totalFiles: Int) : NodeIndexOutcome {
        /**
         * The type is inferred but must still match the IndexState declared by the interface.
         */
        override val state = HeadlessGroundingNotice.IndexState.PARTIAL
        override val summary =
            "PARTIAL — $processedFiles of $totalFiles file(s) before the budget ran out"
    }

    /** Ingest failed, so there is no index for this node. */
    data class Failed(val reason: String) : NodeIndexOutcome {
        /**
         * Failed and Skipped both map to NONE; only the summary prefix tells them apart.
         */
        override val state: HeadlessGroundingNotice.IndexState = HeadlessGroundingNotice.IndexState.NONE
        override val summary = "FAILED — $reason"
    }

    /** Ingest did not run, so there is no index for this node. Distinct from
     *  [Failed] so a skip can be told apart from a failure. */
    data class Skipped(val reason: String) : NodeIndexOutcome {
        override val state: HeadlessGroundingNotice.IndexState = HeadlessGroundingNotice.IndexState.NONE
        override val summary = "skipped — $reason"
    }

    /** Index state this outcome maps to. */
    val state: HeadlessGroundingNotice.IndexState

    /** One-line human-readable summary. */
    val summary: String
}
