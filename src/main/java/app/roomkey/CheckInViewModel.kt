/*
 * Builds the check-in form and saves it: the init coroutine loads the check-in definition and
 * autofill values, maps its modules to FormField objects and publishes a CheckInState. Later
 * actions change those same field objects and publish a fresh state each time. They must run on
 * the main thread because they set LiveData directly, and before loading ends they see no fields.
 */
package app.roomkey

import analytics.AnalyticsAction
import analytics.AnalyticsService
import analytics.ScreenEvents
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortanex.mobile.apps.repository.mock.model.CheckInModel
import com.dortanex.mobile.apps.repository.mock.model.GuestInfoModel
import form.FormField
import formstate.CheckInState
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mapper.FieldMapper
import usecase.ReservationUseCase
import usecase.CheckInUseCase
import util.SharedPrefsManager
import util.SingleLiveEvent

class CheckInViewModel(
    private val analyticsService: AnalyticsService,
    private val useCase: CheckInUseCase,
    reservationUseCase: ReservationUseCase,
    val alwaysShowPhone: Boolean,
    private val enableRegistration: Boolean,
    sharedPrefsManager: SharedPrefsManager
) : ViewModel(), CheckInActions, CoroutineScope {

    /**
     * viewModelScope cancels launched work when the ViewModel is cleared, and Dispatchers.Default
     * keeps loading and saving off the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = viewModelScope.coroutineContext + Dispatchers.Default

    private var checkIn: CheckInModel? = null
    private var allFields: List<FormField> = emptyList()
    private var autofillValues: Map<String, String> = emptyMap()

    private val fieldMapper = FieldMapper()

    private val state = MutableLiveData<CheckInState>()
    private val saveEvent = SingleLiveEvent<Void>()

    override fun getState(): MutableLiveData<CheckInState> {
        return state
    }

    override fun getSaveEvent(): SingleLiveEvent<Void> {
        return saveEvent
    }

    init {
        launch {
            // A missing guest id becomes an empty string, and the locale supplies the country; for
            // example, en_US gives US.
            val guestId = sharedPrefsManager.readGuestId() ?: ""
            val countryCode = Locale.getDefault().country.uppercase()
            // A failed lookup falls back to a check-in without modules, which gives an empty field
            // list.
            checkIn = reservationUseCase.getCheckIn(guestId, countryCode)
                .getOrElse { CheckInModel(GuestInfoModel(emptyList())) }
            autofillValues = useCase.loadAutofill()

            allFields = checkIn?.guestRegistration?.modules
                ?.flatMap { module ->
                    module.fields.map { field ->
                        fieldMapper.toField(
                            field,
                            checkIn?.guestRegistration?.getDataList(field.notRequiredFor)
                        ).apply {
                            // A field is prefilled only when it is marked autofill and a stored
                            // value exists under its name; otherwise its value is null.
                            value = if (field.autofill == true && field.name in autofillValues) autofillValues[field.name] else null
                            dataList = checkIn?.guestRegistration?.getDataList(field.useDataList)
                            editable = false
                        }
                    }
                }
                ?.filter { field -> field.type != "TITLE" }
                ?: emptyList()

            // Saving needs both the loaded check-in and the constructor flag to allow
            // registration.
            val enableSaving = checkIn?.isRegistrationEnabled == true && enableRegistration

            // LiveData.value must be set on the main thread.
            withContext(Dispatchers.Main){
                state.value = CheckInState(autofillValues, allFields, enableSaving, showEditWarning = false)
            }
        }
    }

    override fun updateFieldEditability() {
        allFields.forEach { field ->
            field.editable =
                if (field.name != "phone" || alwaysShowPhone) {
                    // Apart from a phone field when alwaysShowPhone is off, fields take
                    // editability from the check-in's field model, defaulting to false.
                    checkIn?.fieldModel(field.name ?: "")?.editable ?: false
                } else {
                    false
                }
        }
        // Edit mode shows the warning and clears saveData.
        state.value = CheckInState(autofillValues, allFields, saveData = false, showEditWarning = true)
    }

    override fun resetState() {
        allFields.forEach { field -> field.editable = false }
        val enableSaving = checkIn?.isRegistrationEnabled == true && enableRegistration
        state.value = CheckInState(autofillValues, allFields, enableSaving, showEditWarning = false)
    }

    override fun save() {
        // A single invalid field skips saving and fires saveEvent with no payload instead.
        if (allFields.all { it.isValid }) {
            analyticsService.trackAction(AnalyticsAction.CHECK_IN_SAVED)
            allFields.forEach { it.editable = false }
            state.value = CheckInState(autofillValues, allFields, saveData = true, showEditWarning = false)
            launch {
                // Every field needs a name here, and on duplicate names toMap keeps the last
                // value; for example, two phone entries A then B save B.
                useCase.saveFields(
                    allFields.map { it.name!! to it.value }.toMap()
                )
            }
        } else saveEvent.value = null
    }

    override fun trackScreen(className: String) {
        val event = ScreenEvents.create(className, "className", "User Profile", className)
        analyticsService.trackEvent(event)
    }
}
