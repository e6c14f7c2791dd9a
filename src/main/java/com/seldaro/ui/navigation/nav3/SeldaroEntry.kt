/*
 * Connects Navigation 3 keys to composable screen content, either by registering a key type with
 * an entry provider or by building a single entry directly.
 */
package com.seldaro.ui.navigation.nav3

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavKey

/** Shared helpers for connecting Nav3 `NavKey` destinations to screen content. */
inline fun <reified T : NavKey> EntryProviderScope<NavKey>.seldaroEntry(
    noinline content: @Composable (T) -> Unit
) {
  // Reified T lets entry match keys by their runtime class.
  entry<T> { key -> content(key) }
}

@Composable
fun <T : NavKey> seldaroNavEntry(key: T, content: @Composable (T) -> Unit): NavEntry<T> {
  return NavEntry(
      key = key,
  ) {
    // The entry renders content with the same key it was built for.
    content(key)
  }
}
