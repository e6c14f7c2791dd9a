/*
 * Holds one numbered source reference: its index, URL and title.
 */
package com.seldaro.ai.web

data class Citation(val index: Int, val url: String, val title: String)
