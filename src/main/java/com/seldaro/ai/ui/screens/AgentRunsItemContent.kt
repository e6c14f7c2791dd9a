package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.db.AgentRunRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class AgentRunsItemContent(
    private val items: List<AgentRunRecord>,
    private val now: Long,
    private val scope: CoroutineScope,
    private val runStore: AgentRunStore,
    private val selectedRun: MutableState<AgentRunRecord?>,
) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        val rec = items[i]
        val onClick = run {
            // Remembered per scope, store and record, so the click handler is rebuilt only when
            // one of these changes.
            val onClickState = remember(scope, runStore, rec) {
                val options =
                        object : () -> Unit {
                    override fun invoke() {
                        // Reload the run from the store; fall back to the listed record if it is gone.
                        scope.launch {
                            val fresh = runStore.get(rec.id)
                            selectedRun.value = fresh ?: rec
                        }
                    }
                }
                options
            }
            onClickState
        }
        // Every row gets the same now, so their relative times agree.
        com.seldaro.ai.ui.screens.AgentRunRow(rec, now, onClick)
    }
}
