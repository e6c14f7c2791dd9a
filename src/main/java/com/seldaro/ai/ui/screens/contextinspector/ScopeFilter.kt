/*
 * Lists the scope filter choices, each with a display label; ALL alone has a null value.
 */
package com.seldaro.ai.ui.screens.contextinspector

enum class ScopeFilter(val label: String, val value: String?) {
    ALL("All", null), SESSION("Session", "SESSION"), PROJECT("Project", "PROJECT"), GLOBAL("Global", "GLOBAL"),
}
