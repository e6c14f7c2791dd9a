/*
 * Wraps the catalog service's refresh as a suspending callable object.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.admin.GatewayCatalogService

private class GatewayCatalogRefresh3(private val service: GatewayCatalogService) {
    suspend operator fun invoke() {
        service.refresh()
    }
}
