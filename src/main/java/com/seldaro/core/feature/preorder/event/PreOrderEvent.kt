/*
 * Route strings for pre-order endpoints: one absolute base path plus relative action paths, with
 * configuration actions grouped under a shared /config prefix.
 */
package com.seldaro.core.feature.preorder.event

object PreOrderEvent {
    /**
     * Only this constant carries the base prefix; the others start with a slash and hold no base
     * segment.
     */
    const val api = "/api/v1/preorders"
    const val create = "/create"
    const val retrieve = "/retrieve"
    const val update = "/update"
    const val list = "/list"
    const val updateStatus = "/update-status"
    const val fulfill = "/fulfill"
    const val cancel = "/cancel"
    const val configCreate = "/config/create"
    const val configRetrieve = "/config/retrieve"
    const val configUpdate = "/config/update"
    const val configList = "/config/list"
    const val configDelete = "/config/delete"
}
