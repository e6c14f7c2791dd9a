/*
 * Enumerates the four data choices for a retrain, each pairing a short label with a one-line
 * detail.
 */
package com.seldaro.ai.viewmodel

/**
 * What data a retrain should use, relative to the parent's dataset.
 */
enum class RetrainDataOption(val label: String, val detail: String) {
    ORIGINAL(
        "Original dataset",
        "train on the parent's data again",
    ),
    ORIGINAL_PLUS_FEEDBACK(
        "Original + feedback",
        "the parent's data plus your corrections and good replies (SFT)",
    ),
    FEEDBACK_ONLY(
        "Feedback only",
        "only your corrections and good replies (SFT)",
    ),
    /**
     * Unlike the other three, this option's detail says that it changes the training objective to
     * DPO.
     */
    PREFERENCE(
        "Preference pairs from feedback",
        "bad reply vs correction pairs; switches the objective to DPO",
    ),
}
