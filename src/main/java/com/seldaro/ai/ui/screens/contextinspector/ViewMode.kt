/*
 * Two display choices: a list layout or a timeline layout.
 */
package com.seldaro.ai.ui.screens.contextinspector

enum class ViewMode { LIST, TIMELINE }
