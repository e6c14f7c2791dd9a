package com.bririria.notices

import androidx.compose.runtime.Composable
import com.seldaro.ai.ui.notices.NoticesScreen

/** The app's third-party notices: [NoticesScreen] over [AiNoticesData]. */
@Composable
fun AiNoticesScreen(onBack: () -> Unit) {
    NoticesScreen(notices = AiNoticesData.entries, onBack = onBack)
}
