/*
 * Keeps one business's tag list in the shared TagRepository in step with local storage and the tag
 * network service. Fetching first pushes stored tags into the repository, then asks the network
 * only when the repository list is still empty. Create, update and delete each send a request and,
 * on a successful reply, rewrite the repository list and the stored rows before calling the
 * caller's completion. Create, update and delete call startLoading before sending, and every reply
 * callback calls stopLoading first. The store id comes from the selected store in
 * BusinessStoreRepository, and the user id from AuthHandler.
 */
package com.seldaro.commerce.feature.inventory.viewModel.tag

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.inventory.network.tag.TagNetwork
import com.seldaro.commerce.feature.inventory.repository.TagRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.inventory.network.DeleteTagRequest
import com.seldaro.core.feature.inventory.tag.model.Tag
import com.seldaro.core.feature.inventory.tag.network.CreateTagRequest
import com.seldaro.core.feature.inventory.tag.network.RetrieveTagRequest
import com.seldaro.core.feature.inventory.tag.network.UpdateTagRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.inventory.tag.TagDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * The business id goes into every request except delete, and it keys the stored-tag lookup; a
 * caller may pass its own repository in place of the Koin one.
 */
class TagViewModel (val business : Business, val repository: TagRepository = KoinPlatform.getKoin().get()) : AppViewModel() {

    private val storeRepository: BusinessStoreRepository = KoinPlatform.getKoin().get()

    fun getAllTag(): StateFlow<List<Tag>> = repository.alltag
    fun getSelectedBannerTag(): StateFlow<Tag?> = repository.selectedBannerTag

    fun fetchAllTag() {
        loadFromStorage()
        val tags = getAllTag().value
        if (tags.isEmpty()) {
            val request = RetrieveTagRequest(
                business.id, storeRepository.selectedStore.value.id
            )
            scope.launch {
                TagNetwork.shared().retrieve(request) { response ->
                    stopLoading()

                    // Safe null check for response and payload
                    scope.launch {
                        // A null response or payload leaves the repository list unchanged and is
                        // only logged.
                        response?.payload?.let { tagList ->
                            repository.emitTagLiveData(tagList)
                        } ?: SeldaroLogger.e(tag = "TagViewModel", message = "fetchAllTag: null response or payload")
                    }
                    // This insert runs outside the inner coroutine and is handed the payload even
                    // when it is null.
                    TagDatabaseTable().insert(response?.payload) { }
                }
            }
        }
    }

    /**
     * Takes the same path as fetchAllTag, including a storage read on every call.
     */
    fun loadAllTag() {
        fetchAllTag()
    }

    private fun loadFromStorage() {
        // Stored tags are looked up by business id only, not by the selected store.
        TagDatabaseTable().retrieve(business.id) { result ->
            scope.launch {
                repository.emitTagLiveData(result)
            }
        }
    }


    fun createNewTag(name: String, description: String, completion: (Boolean) -> Unit) {

        val request = CreateTagRequest(
            name = name, description = description, businessId = business.id, storeId = storeRepository.selectedStore.value.id, userId = AuthHandler.shared().userId
        )

        startLoading()

        scope.launch {
            TagNetwork.shared().create(request) { response ->
                stopLoading()

                // A reply counts as success only if it carries a tag with a non-empty id; on
                // failure, logging and completion(false) run directly in the callback, not in a
                // new coroutine.
                val tag = response?.payload
                // Check null safely
                if (tag != null && !tag.id.isNullOrEmpty()) {
                    scope.launch {
                        // The tag is appended without a duplicate check, so a returned id already
                        // in the list appears twice.
                        val currentFeatures = getAllTag().value.toMutableList()
                        currentFeatures.add(tag)

                        repository.emitTagLiveData(currentFeatures)

                        // Save to local DB
                        TagDatabaseTable().insert(tag)
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e(
                    tag = "TagViewModel", message = "createNewTag: null response or payload"
                    )

                    completion(false)
                }
            }
        }
    }


    fun updateTag(name: String, id: String, description: String, completion: (Boolean) -> Unit) {

        val request = UpdateTagRequest(
            name = name, id = id, description = description, businessId = business.id, storeId = storeRepository.selectedStore.value.id,userId = AuthHandler.shared().userId,
        )
        startLoading()

        scope.launch {
            TagNetwork.shared().update(request) { response ->
                stopLoading()

                // Safe check for response, payload and payload id
                val tag = response?.payload
                if (tag != null && !tag.id.isNullOrEmpty()) {
                    scope.launch {
                        // Update the local list
                        val updatedList = getAllTag().value.map { existing ->
                            if (existing.id == tag.id) tag else existing
                        }

                        repository.emitTagLiveData(updatedList)

                        // Insert or update in local DB
                        TagDatabaseTable().insert(tag)

                        completion(true)
                    }
                } else {
                    // Handle null response or payload
                    SeldaroLogger.e(
                    "TagViewModel",
                    "updateTag: null response or payload"
                    )
                    completion(false)
                }
            }
        }
    }

    fun deleteTag(id: String, completion: (Boolean) -> Unit) {
        // The delete request carries only the tag id, with no business or store.
        val request = DeleteTagRequest(
            id = id,
        )
        startLoading()

        scope.launch {
            TagNetwork.shared().delete(request) { response ->
                stopLoading()

                // Success requires the status to equal exactly "SUCCESS"; a null response fails
                // too.
                if (response?.status == "SUCCESS") {
                    scope.launch {
                        // The list is filtered and the stored row removed. If the id is absent,
                        // the emitted list equals the current one.
                        val updatedList = getAllTag().value.filter { it.id != id }
                        repository.emitTagLiveData(updatedList)
                        // The stored row is removed through DatabaseCollection with the Tag
                        // serializer, while the other paths write through TagDatabaseTable.
                        DatabaseCollection().delete(id, Tag.serializer())

                        completion(true)
                    }
                } else {
                    // Handle null response or failed deletion
                    SeldaroLogger.e(
                    "TagViewModel",
                    "deleteTag: null response or failed status"
                    )

                    completion(false)
                }
            }
        }
    }
}
