/*
 * Holds price tiers and a loading flag in state flows exposed read-only; writers upsert or remove
 * by id, replace the list, or use the internal emitters, and shared() resolves the instance from
 * Koin.
 */
package com.seldaro.commerce.feature.pricing.tier.repository

import com.seldaro.core.feature.pricing.model.PriceTier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.koin.mp.KoinPlatform

class PriceTierRepository {

    private val _tiersState: MutableStateFlow<List<PriceTier>> = MutableStateFlow(emptyList())
    val tiers: StateFlow<List<PriceTier>> get() = _tiersState

    private val _isLoadingState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoadingState

    internal suspend fun emitTiers(value: List<PriceTier>) = _tiersState.emit(value)
    internal suspend fun emitIsLoading(value: Boolean) = _isLoadingState.emit(value)

    fun findById(id: String): PriceTier? {
        // An empty id returns null without scanning the list.
        if (id.isEmpty()) return null
        return _tiersState.value.firstOrNull { it.id == id }
    }

    fun addOrUpdate(tier: PriceTier) {
        // update reruns this copy if another write lands first; a matching id is replaced in
        // place, else appended: [a,b] with b' gives [a,b'], and with c gives [a,b,c].
        _tiersState.update { current ->
            val list = current.toMutableList()
            val index = list.indexOfFirst { it.id == tier.id }
            if (index >= 0) list[index] = tier else list.add(tier)
            list
        }
    }

    fun remove(id: String) {
        _tiersState.update { list -> list.filterNot { it.id == id } }
    }

    /**
     * Sets the list on the caller thread, so tiers holds it when this returns.
     */
    fun setTiers(value: List<PriceTier>) {
        _tiersState.value = value
    }

    fun clear() {
        _tiersState.value = emptyList()
        _isLoadingState.value = false
    }

    companion object {
        /**
         * Koin must be started with a PriceTierRepository definition, or get() throws.
         */
        fun shared(): PriceTierRepository = KoinPlatform.getKoin().get()
    }
}
