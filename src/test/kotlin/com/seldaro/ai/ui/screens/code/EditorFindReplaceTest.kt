package com.seldaro.ai.ui.screens.code

import com.seldaro.ai.ui.screens.editor.findMatchRanges
import org.junit.Assert.assertEquals
import org.junit.Test

/** The editor's find bar: the match ranges it highlights for the chosen find flags. */
class EditorFindReplaceTest {
    @Test fun wholeWordRegexWithAlternationMatchesOnlyWholeWords() {
        val text = "cat category dog hotdog"
        assertEquals(listOf(0..2, 13..15), findMatchRanges(text, "cat|dog", matchCase = false, wholeWord = true, useRegex = true))
    }
}
