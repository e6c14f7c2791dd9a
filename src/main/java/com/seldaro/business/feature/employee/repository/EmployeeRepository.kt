/*
 * Holds the employee feature's in-memory state, with one MutableStateFlow per item: the search
 * query, the employee list, the selected, new, banner and edit employees, the profile, attendance
 * and job roles. Code in the same module writes through the internal suspend emit functions, while
 * other callers only read through the StateFlow getters. selectEmployee and setEditEmployee are
 * the interface's public writers. clear puts every flow back to its starting value.
 */
package com.seldaro.business.feature.employee.repository

import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.core.feature.employee.model.EmployeeAttendance
import com.seldaro.core.feature.employee.model.JobRole
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class EmployeeRepository : IEmployeeRepository {

    private val _searchQueryState: MutableStateFlow<String> = MutableStateFlow("")
    private val _allEmployeeLiveData: MutableStateFlow<ArrayList<Employee>> = MutableStateFlow(ArrayList())

    /**
     * Returns the backing flow itself, so readers see each later emit without fetching it again.
     */
    val allEmployee: StateFlow<ArrayList<Employee>>
        get() {
            return _allEmployeeLiveData
        }

    internal suspend fun emitSearchQuery(value: String) {
        _searchQueryState.emit(value)
    }

    private val _employeeLiveData: MutableStateFlow<Employee> = MutableStateFlow(Employee())
    private val _newEmployeeLiveData: MutableStateFlow<Employee> = MutableStateFlow(Employee())
    private val _selectedBannerEmployeeState: MutableStateFlow<Employee> = MutableStateFlow(Employee())
    private val editEmployeeState: MutableStateFlow<Employee> = MutableStateFlow(Employee())
    /**
     * Unlike the employee flows, which start as Employee(), the profile starts null, so readers
     * must handle its absence.
     */
    private val _profileState: MutableStateFlow<SeldaroUser?> = MutableStateFlow(null)

    private val _employeeAttendanceLiveData: MutableStateFlow<EmployeeAttendance> = MutableStateFlow(
        EmployeeAttendance()
    )

    private val _allEmployeeAttendanceLiveData: MutableStateFlow<ArrayList<EmployeeAttendance>> = MutableStateFlow(
        arrayListOf()
    )

    private val _allJobRoleLiveData: MutableStateFlow<ArrayList<JobRole>> = MutableStateFlow(
        arrayListOf()
    )

    fun getSearchQuery(): StateFlow<String> {
        return _searchQueryState
    }

    /**
     * StateFlow skips a value equal to the current one. Emitting the same ArrayList instance after
     * changing it in place therefore does not notify collectors.
     */
    internal suspend fun emitAllEmployees(value: ArrayList<Employee>) {
        _allEmployeeLiveData.emit(value)
    }

    fun getEmployee(): StateFlow<Employee> {
        return _employeeLiveData
    }

    internal suspend fun emitEmployee(value: Employee) {
        _employeeLiveData.emit(value)
    }


    fun getNewEmployee(): StateFlow<Employee> {
        return _newEmployeeLiveData
    }

    internal suspend fun emitNewEmployee(value: Employee) {
        _newEmployeeLiveData.emit(value)
    }

    fun getSelectedBannerEmployee(): StateFlow<Employee> {
        return _selectedBannerEmployeeState
    }

    fun getEditEmployee(): StateFlow<Employee> {
        return editEmployeeState
    }

    /**
     * Assigns value directly rather than emitting, so it can run outside a coroutine.
     */
    override fun setEditEmployee(employee: Employee) {
        editEmployeeState.value = employee
    }

    fun getProfile(): StateFlow<SeldaroUser?> {
        return _profileState
    }

    internal suspend fun emitProfile(value: SeldaroUser?) {
        _profileState.emit(value)
    }

    fun getEmployeeAttendanceData(): StateFlow<EmployeeAttendance> {
        return _employeeAttendanceLiveData
    }

    internal suspend fun emitAttendance(value: EmployeeAttendance) {
        _employeeAttendanceLiveData.emit(value)
    }

    fun getAllEmployeeAttendance(): StateFlow<ArrayList<EmployeeAttendance>> {
        return _allEmployeeAttendanceLiveData
    }

    internal suspend fun emitAllAttendance(value: ArrayList<EmployeeAttendance>) {
        _allEmployeeAttendanceLiveData.emit(value)
    }

    fun getAllJobRole(): StateFlow<ArrayList<JobRole>> {
        return _allJobRoleLiveData
    }

    internal suspend fun emitAllJobRoles(value: ArrayList<JobRole>) {
        _allJobRoleLiveData.emit(value)
    }

    /**
     * Writes the same flow as emitEmployee, so whichever call runs last wins.
     */
    override fun selectEmployee(employee: Employee) {
        _employeeLiveData.value = employee
    }

    /**
     * Resets values in place rather than replacing the flows, so existing collectors keep
     * receiving. A list that was already empty equals the new empty list and triggers no update.
     */
    fun clear() {
        _searchQueryState.value = ""
        _allEmployeeLiveData.value = arrayListOf()
        _employeeLiveData.value = Employee()
        _newEmployeeLiveData.value = Employee()
        _selectedBannerEmployeeState.value = Employee()
        editEmployeeState.value = Employee()
        _profileState.value = null
        _employeeAttendanceLiveData.value = EmployeeAttendance()
        _allEmployeeAttendanceLiveData.value = arrayListOf()
        _allJobRoleLiveData.value = arrayListOf()
    }
}
