package com.seldaro.ai.ui.components

import com.seldaro.ai.ai.GeneratedMedia

/** Plays a generated media item. */
fun interface GeneratedMediaPlayer { fun play(item: GeneratedMedia) }
