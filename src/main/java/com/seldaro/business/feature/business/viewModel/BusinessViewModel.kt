/*
 * Connects the UI to business data held in a shared repository. It covers search, a draft business
 * for create and edit, loading, selection, create, onboard, update and single-business lookup.
 * Network results are written to the local DatabaseCollection and then read back by
 * loadAllMyBusiness, which merges businesses the user owns with those they work for as an
 * employee. Two selections, my business and the selected banner business, are saved as JSON under
 * scoped UserDefaults keys and checked again after every reload. Most repository emits run inside
 * scope.launch, so flows can change after the calling method has returned.
 */
package com.seldaro.business.feature.business.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.features.device.handler.DeviceHandler
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.business.feature.business.network.BusinessNetwork
import com.seldaro.business.feature.business.repository.BusinessRepository
import com.seldaro.business.feature.businessConfig.handler.BusinessConfigHandler
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.country.CountryCode
import com.seldaro.core.feature.address.model.LocationCoordinate
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import com.seldaro.core.feature.business.business.network.FindBusinessRequest
import com.seldaro.core.feature.business.business.network.OnboardingResponse
import com.seldaro.core.feature.business.business.network.RetrieveBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessRequest
import com.seldaro.core.feature.business.business.network.UpdateBusinessRequest
import com.seldaro.core.feature.businessType.model.BusinessType
import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.core.feature.sync.BusinessAnalytics
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.store.UserDefaults
import com.seldaro.storage.table.business.BusinessDatabaseTable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Holds no business state of its own; each StateFlow getter reads through to the repository taken
 * from BusinessHandler.shared() when the instance is built.
 */
class BusinessViewModel: AppViewModel() {
    val json: Json = AppJson.json

    /**
     * Captured once at construction, so every getter and emit below works on this same repository
     * object.
     */
    val repository: BusinessRepository = BusinessHandler.shared().repository

    val searchQuery: StateFlow<String>
        get() = repository.searchQuery

    val analytics: StateFlow<ArrayList<BusinessAnalytics>>
        get() = repository.analytics

    val myBusiness: StateFlow<Business>
        get() = repository.myBusiness

    val selectedBannerBusiness: StateFlow<Business>
        get() = repository.selectedBannerBusiness

    val allBusiness: StateFlow<List<Business>>
        get() = repository.allBusiness

    val allMyBusiness: StateFlow<List<Business>>
        get() = repository.allMyBusiness

    val createBusiness: StateFlow<Business>
        get() = repository.createBusiness

    val addBusinessConnectionSearchResult: StateFlow<List<Business>>
        get() = repository.addBusinessConnectionSearchResult

    /**
     * Backed by the repository's nearbyBusinessSearchResult flow rather than by a list this class
     * loads.
     */
    val allNearbyBusiness: StateFlow<List<Business>>
        get() = repository.nearbyBusinessSearchResult

    /**
     * The query is emitted in a coroutine, while performSearch runs at once, so filtering can
     * start before searchQuery shows the new value.
     */
    override fun changeSearchQuery(value: String) {
        scope.launch { repository.emitSearchQuery(value) }
        performSearch(value)
    }

    /**
     * This filters the full list held in allMyBusiness, plus businesses created or edited since it
     * loaded, so a broader query shows matches again. Only an empty query reloads the full list
     * from the database and network.
     */
    override fun performSearch(value: String) {
        // An empty query goes through loadBusiness, which returns early with no logged-in user, so
        // the list is then left filtered.
        if (value.isEmpty()) {
            loadBusiness()
            return
        }
        scope.launch {
            // Merges both lists and keeps the first entry per id before filtering; e.g.
            // allBusiness [A] from an earlier search plus allMyBusiness [A, B] gives [A, B] as the
            // input.
            val filtered = BusinessHandler.shared().filterBySearchQuery((allBusiness.value + allMyBusiness.value).distinctBy { it.id }, value)
            repository.emitAllBusiness(filtered)
        }
    }

    fun setLocationForNewBusinessAddress(locationCoordinate: LocationCoordinate?) {
        SeldaroLogger.d("BusinessViewModel", "setLocationForNewBusinessAddress: $locationCoordinate (handled by AddressRepository)")
    }

    /**
     * Each draft setter reads createBusiness.value, copies it with one field changed and hands the
     * whole Business to setCreateBusiness.
     */
    var nameForNewBusiness: String
        get() = createBusiness.value.name
        set(name) {
            repository.setCreateBusiness(createBusiness.value.copy(name = name))
        }

    var emailForNewBusiness: String
        get() = createBusiness.value.emailId
        set(email) {
            repository.setCreateBusiness(createBusiness.value.copy(emailId = email))
        }

    fun setNoteOneForNewBusiness(noteOne: String) {
        repository.setCreateBusiness(createBusiness.value.copy(noteOne = noteOne))
    }

    fun setNoteTwoForNewBusiness(noteTwo: String) {
        repository.setCreateBusiness(createBusiness.value.copy(noteTwo = noteTwo))
    }

    var mobileForNewBusiness: String
        get() = createBusiness.value.mobile
        set(mobile) {
            repository.setCreateBusiness(createBusiness.value.copy(mobile = mobile))
        }

    /**
     * Replaces the draft with an existing business, so the same draft setters can then change its
     * fields.
     */
    fun setBusinessForEdit(business: Business) {
        repository.setCreateBusiness(business)
    }

    var businessTypeForEdit: String
        get() = createBusiness.value.businessTypeId
        set(businessTypeId) {
            repository.setCreateBusiness(createBusiness.value.copy(businessTypeId = businessTypeId))
        }

    /**
     * CountryCode's countryPhoneCode maps to the draft's dialCode and its countryCode to
     * countryCode; the getter builds a new CountryCode from those two fields.
     */
    var dialCodeForNewBusiness: CountryCode
        get() = CountryCode(createBusiness.value.countryCode, createBusiness.value.dialCode)
        set(country) {
            repository.setCreateBusiness(createBusiness.value.copy(dialCode = country.countryPhoneCode, countryCode = country.countryCode))
        }

    /**
     * With no logged-in user it returns before any load, and onLoaded is never invoked.
     */
    fun loadBusiness(onLoaded: ((Boolean) -> Unit)? = null) {
        val user = AuthHandler.shared().getLoggedInUser()
        if (user == null) {
            return
        }

        // Always load whatever is already in the local DB so the UI can show results
        // immediately. The network sync below may then overwrite with fresher data.
        loadBusinessFromDatabase()

        // The user is identified to the server by id, mobile number and dial code.
        val params = RetrieveBusinessRequest(user.id, user.mobile, user.dialCode)
        startLoading()
        SeldaroLogger.d("BusinessViewModel", "[loadBusiness] Making network request for userId: ${user.id}")
        BusinessNetwork.shared().retrieve(params) { response ->
            val businesses = response?.payload
            SeldaroLogger.d("BusinessViewModel", "[loadBusiness] Network callback received, payload size: ${businesses?.size}")
            // On an empty result the local database results shown earlier stay in place; only
            // loading is stopped here.
            if (businesses == null || businesses.isEmpty()) {
                SeldaroLogger.d("BusinessViewModel", "[loadBusiness] Network response has no payload")
                stopLoading()
                // A null response or an empty payload reports false.
                onLoaded?.invoke(false)
                return@retrieve
            }

            SeldaroLogger.d("BusinessViewModel", "[loadBusiness] Inserting ${businesses.size} businesses to database")
            val collection = DatabaseCollection()
            // The payload is written before the reload below, so the reload reads the fresh rows
            // back.
            collection.insertAll(businesses, Business.serializer())

            SeldaroLogger.d("BusinessViewModel", "[loadBusiness] Insert complete, loading from database")
            // Refresh UI from the database — loadAllMyBusiness runs the employee cross-reference
            loadBusinessFromDatabase {
                stopLoading()
            }
            // Runs right after the reload starts, so callers can see true before the lists are
            // emitted.
            onLoaded?.invoke(true)
        }
    }

    private fun loadBusinessFromDatabase(onComplete: (() -> Unit)? = null) {
        loadAllMyBusiness(onComplete)
    }

    /**
     * Loads businesses the current user owns AND businesses they are an employee of.
     *
     * Strategy:
     *  1. Query employee collection to find all businessIds where employeeUserId == current user.
     *  2. Query the full business collection so we can cross-reference userId (owner) and businessId.
     *  3. Emit the union, de-duplicated by id.
     */
    private fun loadAllMyBusiness(onComplete: (() -> Unit)? = null) {
        // Reads the user straight from authUser.value with no null check, unlike the
        // getLoggedInUser check in loadBusiness.
        val user = AuthHandler.shared().repository.authUser.value
        SeldaroLogger.d("BusinessViewModel", "[loadAllMyBusiness] Starting for userId: ${user.id}")

        val employeeQuery = mapOf<String, Any>("employeeUserId" to user.id)
        val collection = DatabaseCollection()
        collection.findAll(employeeQuery, Employee.serializer()) { employees ->
            SeldaroLogger.d("BusinessViewModel", "[loadAllMyBusiness] Found ${employees.size} employee records")

            // Keeps only live rows for this user and drops rows with an empty businessId, so an
            // empty id never matches a business.
            val myEmployeeBusinessIds = employees
                .filter { it.employeeUserId == user.id && it.isDeleted == 0 }
                .map { it.businessId }
                .filter { it.isNotEmpty() }
            SeldaroLogger.d("BusinessViewModel", "[loadAllMyBusiness] Employee businessIds: $myEmployeeBusinessIds")

            // An empty query map loads every stored business; owner and employee matching happen
            // in memory below.
            DatabaseCollection().findAll(mapOf<String, Any>(), Business.serializer()) { allBusinesses ->
                SeldaroLogger.d("BusinessViewModel", "[loadAllMyBusiness] Found ${allBusinesses.size} total businesses in DB")

                // Example: user u1 has employee rows for b2 (isDeleted 0) and b3 (isDeleted 1),
                // and b1 is owned by u1, so the result is [b1, b2]. An owned business with
                // isDeleted other than 0 is still dropped.
                val result = allBusinesses.filter { business ->
                    business.isDeleted == 0 && (
                        business.userId == user.id ||
                        myEmployeeBusinessIds.contains(business.id)
                    )
                }.distinctBy { it.id }

                SeldaroLogger.d("BusinessViewModel", "[loadAllMyBusiness] Emitting ${result.size} businesses to UI")
                // The same list goes to both allMyBusiness and allBusiness, which clears any
                // search filter. Selection is checked only after the emits, and onComplete runs
                // last.
                scope.launch {
                    repository.emitAllMyBusiness(result)
                    repository.emitAllBusiness(result)
                    autoSelectBusinessIfNeeded(result)
                    onComplete?.invoke()
                }
            }
        }
    }

    /**
     * Ensures a business is selected whenever the user has at least one business,
     * and clears a stale selection when the user has none.
     */
    fun autoSelectBusinessIfNeeded(businesses: List<Business>) {
        // An empty list clears both selections only when one still holds an id, which avoids
        // needless writes and config fetches.
        if (businesses.isEmpty()) {
            // Evict any stale selection when the owned list is empty.
            if (repository.myBusiness.value.id.isNotEmpty() ||
                repository.selectedBannerBusiness.value.id.isNotEmpty()) {
                SeldaroLogger.w("BusinessViewModel",
                    "owned-business list is empty; evicting stale selected business")
                // These go through the normal setters, so a Business with an empty id is saved
                // under both keys, and setMyBusiness passes that empty id to DeviceHandler.
                setMyBusiness(Business().apply { id = "" })
                setSelectedBusiness(Business().apply { id = "" })
            }
            return
        }
        // Correct each selection independently.
        selectBusinessIfInvalid(
            businesses = businesses,
            current = repository.myBusiness.value,
            savedKey = "my_business",
            logLabel = "saved business",
            fallback = { BusinessHandler.shared().sortedByBusinessNumber(businesses).first() },
            apply = ::setMyBusiness
        )
        // The my-business fallback is the first entry after sortedByBusinessNumber, but the banner
        // falls back to the first business in loaded order, so the two selections can end up
        // different.
        selectBusinessIfInvalid(
            businesses = businesses,
            current = repository.selectedBannerBusiness.value,
            savedKey = "selectedBannerBusiness",
            logLabel = "selected banner business",
            fallback = { businesses.first() },
            apply = ::setSelectedBusiness
        )
    }

    /** Re-selects when [current] is empty or no longer a loaded business. */
    private fun selectBusinessIfInvalid(
        businesses: List<Business>,
        current: Business,
        savedKey: String,
        logLabel: String,
        fallback: () -> Business,
        apply: (Business) -> Unit
    ) {
        // A selection is kept only when it has an id and that id is still in the loaded list.
        // Otherwise the saved copy is tried, then the fallback; e.g. current b9 with loaded [b1,
        // b2] is replaced.
        val selectedIsValid =
            current.id.isNotEmpty() && businesses.any { it.id == current.id }
        if (selectedIsValid) return
        // Returns true only when a saved business was found and applied; otherwise the fallback
        // below is used.
        if (restoreSavedBusiness(businesses, savedKey, logLabel, apply)) return
        apply(fallback())
    }

    private fun restoreSavedBusiness(
        businesses: List<Business>,
        savedKey: String,
        logLabel: String,
        apply: (Business) -> Unit
    ): Boolean {
        // An empty string means nothing has been saved under this key.
        val saved = UserDefaults.shared().retrieveScoped(savedKey)
        if (saved.isEmpty()) return false
        return try {
            val parsed = json.decodeFromString<Business>(saved)
            // The matching loaded instance is applied, not the parsed saved copy, so fields
            // refreshed from the database win; a saved empty id never matches.
            val resolved = businesses.firstOrNull {
                parsed.id.isNotEmpty() && it.id == parsed.id
            } ?: return false
            apply(resolved)
            true
        } catch (e: Exception) {
            // CancellationException is rethrown so that coroutine cancellation is not logged and
            // swallowed as a restore failure.
            if (e is CancellationException) throw e
            SeldaroLogger.e("BusinessViewModel", "Failed to restore $logLabel", e)
            false
        }
    }

    /**
     * callBack can run twice, first with the local database result and then with the network
     * result, and the order of the two is not fixed. A failed network lookup reports null even
     * when the database found the business.
     */
    fun getBusinessById(id: String, callBack: (Business?) -> Unit) {
        retrieveFromDb(id, callBack)
        val params = RetrieveSingleBusinessRequest(id)
        startLoading()
        BusinessNetwork.shared().retrieveSingleBusiness(params) { response ->
            stopLoading()
            val businessObject = response?.payload

            if (businessObject != null && businessObject.id.isNotEmpty()) {
                // The caller hears of the business before it is written to both the
                // DatabaseCollection and the BusinessDatabaseTable.
                callBack(businessObject)
                DatabaseCollection().insert(businessObject, Business.serializer())
                BusinessDatabaseTable().insert(businessObject) {}
            } else {
                callBack(null)
            }
        }
    }

    /**
     * Each non-null result, from the database and then from the network, is saved and emitted as
     * the banner. This skips the synthetic-id check and the config refresh in
     * persistAndEmitSelectedBanner.
     */
    fun loadBusinessById(id: String, callBack: (Business?) -> Unit = {}) {
        getBusinessById(id) { business ->
            if (business != null) {
                callBack(business)
                UserDefaults.shared().storeScoped("selectedBannerBusiness", jsonDecoder.encodeToString(business))
                scope.launch { repository.emitSelectedBannerBusiness(business) }
            }
        }
    }

    fun getBusinessByNumber(number: Long, callBack: (Business?) -> Unit) {
        retrieveFromDb(number, callBack)
        // Sends an empty id with the number, so the server looks the business up by number; unlike
        // getBusinessById, only the DatabaseCollection is written.
        val params = RetrieveSingleBusinessRequest("", number)
        startLoading()
        BusinessNetwork.shared().retrieveSingleBusiness(params) { response ->
            stopLoading()
            val businessObject = response?.payload
            if (businessObject != null && businessObject.id.isNotEmpty()) {
                DatabaseCollection().insert(businessObject, Business.serializer())
                callBack(businessObject)
            } else {
                callBack(null)
            }
        }
    }

    /**
     * The lookup runs inside scope.launch, so its callback comes asynchronously, apart from the
     * network request that follows.
     */
    private fun retrieveFromDb(id: String, callBack: (Business?) -> Unit) {
        scope.launch {
            val databaseCollection = DatabaseCollection()
            databaseCollection.findOne(id, Business.serializer()) { payload ->
                callBack(payload)
            }
        }
    }

    /**
     * The number's decimal text is used as the findOne key; e.g. 1042 is looked up as "1042".
     */
    private fun retrieveFromDb(number: Long, callBack: (Business?) -> Unit) {
        scope.launch {
            val databaseCollection = DatabaseCollection()
            databaseCollection.findOne(number.toString(), Business.serializer()) { payload ->
                callBack(payload)
            }
        }
    }

    /**
     * The selection is saved first; if saving throws, nothing is emitted. After the emit, config
     * is fetched and DeviceHandler is told the new id, in that order within one coroutine.
     */
    fun setMyBusiness(business: Business) {
        val jsonString = jsonDecoder.encodeToString(Business.serializer(), business)
        try {
            UserDefaults.shared().storeScoped("my_business", jsonString)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e("BusinessViewModel", "setMyBusiness: Failed to persist to storage — ${e.message}")
            return
        }
        scope.launch {
            repository.emitMyBusiness(business)
            BusinessConfigHandler.shared().fetchConfig()
            DeviceHandler.shared().onBusinessChanged(business.id)
        }
    }

    /**
     * Same as setSelectedStore, except that the business config is also fetched again after the
     * emit.
     */
    fun setSelectedBusiness(business: Business) {
        persistAndEmitSelectedBanner(business, logTag = "setSelectedBusiness", refreshConfig = true)
    }

    fun setSelectedStore(business: Business) {
        persistAndEmitSelectedBanner(business, logTag = "setSelectedStore", refreshConfig = false)
    }

    /** Ids containing "[" are synthetic placeholders and are never persisted. */
    private fun isSyntheticId(id: String) = id.contains("[")

    /**
     * A business with a synthetic id, e.g. "[x]", is emitted but not saved, so a later restore
     * cannot bring it back; a save failure stops the emit.
     */
    private fun persistAndEmitSelectedBanner(business: Business, logTag: String, refreshConfig: Boolean) {
        if (!isSyntheticId(business.id)) {
            try {
                val jsonString = jsonDecoder.encodeToString(business)
                UserDefaults.shared().storeScoped("selectedBannerBusiness", jsonString)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("BusinessViewModel", "$logTag: Failed to persist to storage — ${e.message}")
                return
            }
        }
        scope.launch {
            repository.emitSelectedBannerBusiness(business)
            if (refreshConfig) {
                BusinessConfigHandler.shared().fetchConfig()
            }
        }
    }

    /**
     * A call made while loading returns without invoking completion. An incomplete draft reports
     * null without any request.
     */
    fun createNewBusiness(businessType: BusinessType?, completion: (Business?) -> Unit) {
        if (isLoading.value) {
            return
        }
        // A null businessType becomes an empty type id, and the profile check runs on the draft
        // with that id applied.
        val userId = AuthHandler.shared().userId
        val businessTypeId = businessType?.id ?: ""
        val clientBusiness = createBusiness.value.copy(businessTypeId = businessTypeId)
        if (BusinessHandler.shared().isProfileComplete(clientBusiness)) {
            startLoading()
            val request = CreateBusinessRequest(
                businessTypeId = businessTypeId,
                userId = userId,
                userName = AuthHandler.shared().userName,
                mobile = createBusiness.value.mobile,
                dialCode = createBusiness.value.dialCode,
                countryCode = createBusiness.value.countryCode.uppercase(),
                emailId = createBusiness.value.emailId,
                name = createBusiness.value.name,
                addressId = createBusiness.value.addressId,
                noteOne = createBusiness.value.noteOne,
                noteTwo = createBusiness.value.noteTwo
            )
            BusinessNetwork.shared().create(request) { response ->
                stopLoading()
                val business = response?.payload
                if (business != null && business.id.isNotEmpty()) {
                    // Refresh local business list in UI immediately
                    val updatedList = repository.allBusiness.value.toMutableList()
                    updatedList.add(business)
                    // completion runs in the coroutine after the emit, so callers see the updated
                    // list.
                    scope.launch {
                        repository.emitAllBusiness(updatedList)
                        completion(business)
                    }
                } else {
                    SeldaroLogger.e("BusinessViewModel", "createNewBusiness: null or empty payload in response")
                    completion(null)
                }
            }
        } else {
            completion(null)
        }
    }

    /**
     * Uses the same draft checks as createNewBusiness but also sends storeName, and passes the
     * whole OnboardingResponse to completion.
     */
    fun onboardBusiness(businessType: BusinessType?, storeName: String, completion: (OnboardingResponse?) -> Unit) {
        if (isLoading.value) {
            return
        }
        val userId = AuthHandler.shared().userId
        val businessTypeId = businessType?.id ?: ""
        val clientBusiness = createBusiness.value.copy(businessTypeId = businessTypeId)
        if (BusinessHandler.shared().isProfileComplete(clientBusiness)) {
            startLoading()
            val request = CreateBusinessRequest(
                businessTypeId = businessTypeId,
                userId = userId,
                userName = AuthHandler.shared().userName,
                mobile = createBusiness.value.mobile,
                dialCode = createBusiness.value.dialCode,
                countryCode = createBusiness.value.countryCode.uppercase(),
                emailId = createBusiness.value.emailId,
                name = createBusiness.value.name,
                storeName = storeName,
                addressId = createBusiness.value.addressId,
                noteOne = createBusiness.value.noteOne,
                noteTwo = createBusiness.value.noteTwo
            )
            BusinessNetwork.shared().onboard(request) { response ->
                stopLoading()
                val business = response?.business
                if (business != null && business.id.isNotEmpty()) {
                    val updatedList = repository.allBusiness.value.toMutableList()
                    updatedList.add(business)
                    // Unlike createNewBusiness, completion is called right after the emit is
                    // launched, so it may run before allBusiness updates.
                    scope.launch { repository.emitAllBusiness(updatedList) }
                    completion(response)
                } else {
                    completion(null)
                }
            }
        } else {
            completion(null)
        }
    }

    fun update(business: Business, completion: (Business?) -> Unit) {
        // Id, name and email must be non-empty; otherwise completion gets null and no loading
        // state starts.
        if (business.id.isEmpty() || business.name.isEmpty() || business.emailId.isEmpty()) {
            completion(null)
        } else {
            startLoading()
            // The arguments are positional, so their order must match the UpdateBusinessRequest
            // constructor.
            val request = UpdateBusinessRequest(
                business.id,
                business.mobile,
                business.dialCode,
                business.emailId,
                business.name,
                business.addressId,
                business.slug,
                // Only 0 or 1 is sent as is; any other value is sent as -1.
                business.storefrontEnabled.takeIf { it in 0..1 } ?: -1
            )
            BusinessNetwork.shared().update(request) { response ->
                stopLoading()
                val updatedBusiness = response?.payload
                if (updatedBusiness != null && updatedBusiness.id.isNotEmpty()) {
                    // Refresh local business list in UI immediately
                    val updatedList = repository.allBusiness.value.map {
                        if (it.id == updatedBusiness.id) updatedBusiness else it
                    }
                    scope.launch {
                        repository.emitAllBusiness(updatedList)
                        completion(updatedBusiness)
                    }
                } else {
                    SeldaroLogger.e("BusinessViewModel", "update: null or empty payload in response")
                    completion(null)
                }
            }
        }
    }

    /**
     * Searches by mobile and dial code with an empty id; loading starts before the coroutine is
     * launched.
     */
    fun findBusiness(dialCode: String, mobile: String, callBack: (List<Business>) -> Unit) {
        startLoading()
        val requestParams = FindBusinessRequest("", mobile, dialCode)
        scope.launch {
            BusinessNetwork.shared().findBusiness(requestParams) { response ->
                stopLoading()
                val businesses = response?.payload
                // Any empty or failed response emits and returns an empty list, so stale search
                // results are cleared.
                if (response != null && businesses != null && businesses.isNotEmpty()) {
                    scope.launch {
                        repository.emitAddBusinessConnectionSearchResult(businesses)
                    }
                    callBack(businesses)
                } else {
                    scope.launch {
                        repository.emitAddBusinessConnectionSearchResult(arrayListOf())
                    }
                    callBack(arrayListOf())
                }
            }
        }
    }

    /**
     * The business is saved and emitted as the banner twice, once per setter, but config is
     * fetched only once. callBack runs after both emits have been launched, not after they finish.
     */
    fun loadSelectedStore(bus: Business, callBack: (Business) -> Unit) {
        scope.launch {
            setSelectedBusiness(bus)
            setSelectedStore(bus)
            callBack(bus)
        }
    }
}
