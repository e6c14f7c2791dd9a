package com.seldaro.ui.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import com.seldaro.core.network.AppJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

/**
 * Saves [T] as a JSON string in [rememberSaveable].
 *
 * Use only for **short-lived form / navigation state** that is safe to persist in
 * saved instance state. Do not store large payloads, secrets (tokens, raw passwords
 * beyond the minimal screen scope), or cached API responses here.
 */
@Composable
inline fun <reified T> rememberSeldaroSaveable(
    noinline init: () -> T,
): MutableState<T> = rememberSeldaroSaveable(serializer(), init)

@Composable
fun <T> rememberSeldaroSaveable(
    serializer: KSerializer<T>,
    init: () -> T,
): MutableState<T> {
    // Both lambdas are remembered per serializer, so the Saver keeps the same lambdas across
    // recompositions. A saved string that no longer decodes makes decodeFromString throw during
    // restore.
    val saver = Saver<MutableState<T>, String>(
        save = remember(serializer) {
            { state ->
                AppJson.json.encodeToString(serializer, state.value)
            }
        },
        restore = remember(serializer) {
            { encoded ->
                mutableStateOf(AppJson.json.decodeFromString(serializer, encoded))
            }
        },
    )
    // rememberSaveable calls init only when nothing was restored. Wrapping init in a fresh
    // MutableState keeps the restored and initial paths returning the same type.
    return rememberSaveable(saver = saver, init = remember(init) { { mutableStateOf(init()) } })
}

/** Composition-scoped only — for ephemeral UI flags that must not persist. */
@Composable
fun <T> rememberSeldaroSaveableInMemory(init: () -> T): MutableState<T> = remember { mutableStateOf(init()) }
