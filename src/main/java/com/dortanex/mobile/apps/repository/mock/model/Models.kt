/*
 * Data classes Gson fills from the mock JSON: guests map country codes to check-in forms, forms
 * group fields into modules with named value lists, and reservations carry an optional key store.
 */
package com.dortanex.mobile.apps.repository.mock.model

import com.dortanex.mobile.apps.repository.database.entity.SiteAppAsset
import com.dortanex.sdk.domain.Key

/** The mock repository's data file (assets/mock_data.json). */
class MockData(
    val siteAssets: List<SiteAppAsset>,
    val guests: Map<String, GuestModel>,
    val reservations: Map<String, ReservationModel>
)

/** A guest's check-in forms by country code, with "DEFAULT" for any other country. */
class GuestModel(val checkIns: Map<String, CheckInModel>)

/**
 * arrival and departure must be ISO local dates, because ReservationStateUseCase parses them with
 * LocalDate.parse.
 */
class ReservationModel(val id: String, val roomNumber: String, val arrival: String, val departure: String, val key: KeyModel?)

class KeyModel(val keyId: String, val store: Key.Store)

data class FieldModel(
    val name: String?,
    val type: String?,
    val required: Boolean = false,
    val editable: Boolean = false,
    val autofill: Boolean? = null,
    val notRequiredFor: String? = null,
    val useDataList: String? = null
)

data class ModuleModel(val fields: List<FieldModel>)

data class GuestInfoModel(val modules: List<ModuleModel>, val dataLists: Map<String, List<String>> = emptyMap()) {
    fun getDataList(name: String?): List<String>? = dataLists[name]
}

data class CheckInModel(val guestRegistration: GuestInfoModel, val isRegistrationEnabled: Boolean = false) {
    /**
     * Searches every module in order and returns the first field with that name, or null; a
     * duplicate in a later module is never returned.
     */
    fun fieldModel(name: String) = guestRegistration.modules.flatMap { it.fields }.firstOrNull { it.name == name }
}
