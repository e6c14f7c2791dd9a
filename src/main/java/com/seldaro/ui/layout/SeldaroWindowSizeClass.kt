/*
 * Lists three width buckets, narrowest to widest, returned by currentWindowSizeClass.
 */
package com.seldaro.ui.layout

enum class SeldaroWindowSizeClass { COMPACT, MEDIUM, EXPANDED }
