/*
 * Backs the employee screens by exposing the repository's state flows, filtering the employee list
 * by search text, editing a draft employee and sending employee, job-role and attendance requests
 * to the network and local tables. Reads go through repository getters. List changes build a new
 * ArrayList copy and emit it from a coroutine on scope. Each network call starts the loading
 * indicator and stops it first thing in its callback, before the payload is checked, so an empty
 * response still clears it. The fetch methods request the local table copy before the network
 * call, and business and store ids are read from current state when each request is built.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.business.feature.employee.handler.EmployeeHandler
import com.seldaro.business.feature.employee.network.EmployeeNetwork
import com.seldaro.business.feature.employee.network.JobRoleNetwork
import com.seldaro.business.feature.employee.repository.EmployeeRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.core.feature.employee.model.EmployeeAttendance
import com.seldaro.core.feature.employee.model.EmployeeWithUser
import com.seldaro.core.feature.employee.model.JobRole
import com.seldaro.core.feature.employee.network.CreateEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchBusinessEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchJobRoleRequest
import com.seldaro.core.feature.employee.network.FindUserRequest
import com.seldaro.core.feature.employee.network.UpdateEmployeeRequest
import com.seldaro.core.feature.money.Money
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.employee.EmployeeDatabaseTable
import com.seldaro.storage.table.job_role.JobRoleDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class EmployeeViewModel : AppViewModel() {

    /**
     * Public because every state accessor below delegates to it; nothing here holds its own copy
     * of those flows.
     */
    val repository: EmployeeRepository = SeldaroKoin.get<EmployeeRepository>()
    private val storeRepository: BusinessStoreRepository = SeldaroKoin.get<BusinessStoreRepository>()
    /**
     * fullEmployees is the unfiltered list that searches filter from, and shownEmployees is the
     * last filtered list this class emitted, so the two can be told apart by reference.
     */
    private var fullEmployees: ArrayList<Employee> = ArrayList()
    private var shownEmployees: ArrayList<Employee>? = null

    // ── State accessors ──────────────────────────────────────────────────────
    val allEmployee: StateFlow<ArrayList<Employee>>
        get() = repository.allEmployee

    val employee: StateFlow<Employee>
        get() = repository.getEmployee()

    val newEmployee: StateFlow<Employee>
        get() = repository.getNewEmployee()

    val editEmployee: StateFlow<Employee>
        get() = repository.getEditEmployee()

    val profile: StateFlow<SeldaroUser?>
        get() = repository.getProfile()

    val allEmployeeAttendance: StateFlow<ArrayList<EmployeeAttendance>>
        get() = repository.getAllEmployeeAttendance()

    val employeeAttendanceData: StateFlow<EmployeeAttendance?>
        get() = repository.getEmployeeAttendanceData()

    val searchQuery: StateFlow<String>
        get() = repository.getSearchQuery()

    val allJobRole: StateFlow<ArrayList<JobRole>>
        get() = repository.getAllJobRole()

    // ── Search ──────────────────────────────────────────────────────────────
    override fun changeSearchQuery(value: String) {
        // The query emit and the filtering in performSearch run in separate coroutines, so neither
        // waits for the other.
        scope.launch { repository.emitSearchQuery(value) }
        performSearch(value)
    }

    fun selectEmployee(employee: Employee) = repository.selectEmployee(employee)

    fun editEmployee(employee: Employee?) {
        // A null argument leaves the current draft unchanged.
        if (employee != null) repository.setEditEmployee(employee)
    }

    override fun performSearch(value: String) {
        scope.launch {
            val current = repository.allEmployee.value
            // A reference check decides whether the flow holds this class's own filtered output or
            // a fresh list from storage, network or createNew. For example, the network emits list
            // A with 10 items and a search for "jo" sets full to A and shown to B with 3 items. A
            // later search for "j" sees B === shown, keeps A and filters all 10 again, not just
            // the 3.
            if (current !== shownEmployees) fullEmployees = current
            val filteredEmployees = EmployeeHandler.shared()
                .filterBySearchQuery(fullEmployees, value) as ArrayList<Employee>
            repository.emitAllEmployees(filteredEmployees)
            // The list the flow holds: an emit equal to the current value keeps the old instance.
            shownEmployees = repository.allEmployee.value
        }
    }

    // ── Edit-draft mutations ─────────────────────────────────────────────────
    fun editEmployeeJobRoleType(id: String, value: String) {
        // preserveBase is given the draft as it was before the copy, and the status, salary and
        // shift edits below follow the same pattern.
        repository.setEditEmployee(
            repository.getEditEmployee().value.copy(
                jobTypeId = id,
                jobTypeName = value,
            ).preserveBase(repository.getEditEmployee().value)
        )
    }

    /**
     * If there is no profile, the safe call yields null and null is emitted.
     */
    fun updateProfileJobRole(id: String, name: String) {
        scope.launch {
            val currentProfile = repository.getProfile().value
            repository.emitProfile(
                currentProfile?.copy(
                    jobTypeId = id,
                    jobTypeName = name,
                )
            )
        }
    }

    // ── Network / storage ops ────────────────────────────────────────────────
    fun retrieveForBusiness() {
        loadFromStorage()
        startLoading()

        // Ids are taken from the current business and selected store at the moment of the call, so
        // switching the store afterwards does not affect this request.
        val request = FetchBusinessEmployeeRequest(
            businessId = BusinessHandler.shared().repository.myBusiness.value.id,
            storeId = storeRepository.selectedStore.value.id,
            "",
        )
        scope.launch {
            EmployeeNetwork.shared().retrieve(request) { response ->
                stopLoading()
                // A null response or payload only stops loading, and the list keeps whatever
                // storage supplied.
                val payload = response?.payload
                if (payload != null) {
                    // with(EmployeeWithUser) puts that object in receiver scope so its
                    // toEmployeeList extension can be called on the payload, and the result is
                    // wrapped in a new ArrayList before being emitted.
                    scope.launch { repository.emitAllEmployees(ArrayList(with(EmployeeWithUser) { payload.toEmployeeList() })) }
                }
            }
        }
    }

    fun retrieve() {
        loadFromStorage()
        // When not logged in, only the stored copy is loaded and no loading indicator is shown.
        if (AuthHandler.shared().isLoggedIn()) {
            startLoading()
            val request = FetchEmployeeRequest(userId = AuthHandler.shared().userId, "")
            scope.launch {
                EmployeeNetwork.shared().retrieve(request) { response ->
                    stopLoading()
                    val payload = response?.payload
                    if (payload != null) {
                        scope.launch { repository.emitAllEmployees(ArrayList(with(EmployeeWithUser) { payload.toEmployeeList() })) }
                    }
                }
            }
        }
    }

    fun createNew(employee: Employee) {
        val request = CreateEmployeeRequest(
            userId = AuthHandler.shared().userId,
            businessId = BusinessHandler.shared().repository.myBusiness.value.id,
            storeId = storeRepository.selectedStore.value.id,
            employeeUserId = employee.employeeUserId,
            jobTypeId = employee.jobTypeId,
            jobTypeName = employee.jobTypeName,
        )
        scope.launch {
            // Loading starts inside the coroutine here, while the other network methods start it
            // before launching.
            startLoading()
            EmployeeNetwork.shared().createEmployee(request = request) { response ->
                stopLoading()
                val payload = response?.payload
                if (payload == null) {
                    // The response is logged and the method returns, leaving the employee list
                    // unchanged.
                    SeldaroLogger.e("EmployeeViewModel", "createNew: null payload in response")
                    return@createEmployee
                }
                scope.launch {
                    // The copy is a new instance, so the next performSearch finds that it differs
                    // from shownEmployees and adopts it, along with the added employee, as the
                    // full list.
                    val current = ArrayList(repository.allEmployee.value)
                    current.add(payload.employee)
                    repository.emitAllEmployees(current)
                }
            }
        }
    }

    fun insert(employee: Employee) {
        // Writes only to the local table and does not touch the allEmployee flow.
        EmployeeDatabaseTable().insert(employee)
    }

    fun findUser(dialCode: String, mobile: String, callBack: (SeldaroUser) -> Unit) {
        // callBack runs only when a user is found, so a failed or empty lookup calls nothing and
        // only loading is stopped.
        startLoading()
        val request = FindUserRequest(
            userId = "",
            mobile = mobile,
            dialCode = dialCode,
        )
        scope.launch {
            EmployeeNetwork.shared().findUser(request) { response ->
                stopLoading()
                val user = response?.payload
                if (user != null) {
                    callBack(user)
                }
            }
        }
    }

    /**
     * Unlike createNew, a success only reports true and does not add anyone to the employee list.
     */
    fun addEmployee(employee: SeldaroUser, callBack: (Boolean) -> Unit) {
        startLoading()
        val request = CreateEmployeeRequest(
            userId = AuthHandler.shared().userId,
            businessId = BusinessHandler.shared().repository.myBusiness.value.id,
            storeId = storeRepository.selectedStore.value.id,
            employeeUserId = employee.id,
            jobTypeId = employee.jobTypeId,
            jobTypeName = employee.jobTypeName,
        )
        scope.launch {
            EmployeeNetwork.shared().createEmployee(request = request) { response ->
                stopLoading()
                // Reports true exactly when the response carries a payload, and false for a null
                // response too.
                callBack(response?.payload != null)
            }
        }
    }

    fun updateEmployee(callBack: (Boolean) -> Unit) {
        // The draft is read once here, so edits made after this call are not part of the request.
        val edit = editEmployee.value
        val request = UpdateEmployeeRequest(
            id = edit.id,
            userId = AuthHandler.shared().userId,
            businessId = BusinessHandler.shared().repository.myBusiness.value.id,
            storeId = storeRepository.selectedStore.value.id,
            isDeleted = edit.isDeleted,
            jobTypeId = edit.jobTypeId,
            jobTypeName = edit.jobTypeName,
            employmentStatus = edit.employmentStatus,
            salary = edit.salary,
            shiftId = edit.shiftId,
        )
        startLoading()
        scope.launch {
            EmployeeNetwork.shared().updateEmployee(request) { response ->
                stopLoading()
                callBack(response?.payload != null)
            }
        }
    }

    fun editEmployeeStatus(status: String) {
        repository.setEditEmployee(
            repository.getEditEmployee().value.copy(employmentStatus = status).preserveBase(repository.getEditEmployee().value)
        )
    }

    fun editEmployeeSalary(salary: Double) {
        repository.setEditEmployee(
            repository.getEditEmployee().value.copy(salary = Money.fromDouble(salary))
                .preserveBase(repository.getEditEmployee().value)
        )
    }

    fun editEmployeeShift(shiftId: String) {
        repository.setEditEmployee(
            repository.getEditEmployee().value.copy(shiftId = shiftId).preserveBase(repository.getEditEmployee().value)
        )
    }

    fun createNewAttendance(
        employee: Employee,
        isPresent: Boolean,
        date: String,
        hours: Float,
        comment: String
    ) {
        // isPresent is stored as 1 or 0, and hours are truncated toward zero by toInt, so 7.9f
        // becomes 7.
        val attendance = EmployeeAttendance(
            employeeId = employee.id,
            employeeUserId = employee.employeeUserId,
            isPresent = if (isPresent) 1 else 0,
            hours = hours.toInt(),
            comment = comment,
            attendanceDate = date,
        )
        // The record is only appended to the in-memory flow, with no network or table write here.
        scope.launch {
            val current = ArrayList(repository.getAllEmployeeAttendance().value)
            current.add(attendance)
            repository.emitAllAttendance(current)
        }
    }

    /**
     * Appends the given record to a copy of the attendance list, as in createNewAttendance,
     * without persisting it.
     */
    fun insertAttendance(attendance: EmployeeAttendance) {
        scope.launch {
            val current = ArrayList(repository.getAllEmployeeAttendance().value)
            current.add(attendance)
            repository.emitAllAttendance(current)
        }
    }

    fun fetchAllJobRole() {
        jobRoleFromStorage()
        startLoading()
        val request = FetchJobRoleRequest("")
        scope.launch {
            JobRoleNetwork.shared().retrieveJobRole(request) { response ->
                stopLoading()
                val payload = response?.payload
                if (payload != null) {
                    // The payload is copied into a new ArrayList before the job-role flow is
                    // updated.
                    scope.launch { repository.emitAllJobRoles(ArrayList(payload)) }
                }
            }
        }
    }

    internal fun jobRoleFromStorage() {
        // findAll returns its rows through a callback, and the emit is launched from there.
        JobRoleDatabaseTable().findAll { data ->
            scope.launch { repository.emitAllJobRoles(ArrayList(data)) }
        }
    }

    internal fun loadFromStorage() {
        scope.launch {
            // The id comes from BusinessHandler's myBusinessId, while the network requests use
            // repository.myBusiness.value.id.
            EmployeeDatabaseTable().retrieveForBusiness(
                id = BusinessHandler.shared().myBusinessId
            ) { data ->
                scope.launch {
                    // Null data from the table leaves the current list as it is.
                    if (data != null) {
                        repository.emitAllEmployees(ArrayList(data))
                    }
                }
            }
        }
    }
}
