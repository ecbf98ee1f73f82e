/*
 * Use cases over mock data and preferences. ReservationUseCase reads the cached mock repository
 * for check-in forms, reservations with keys and share tokens. ReservationStateUseCase derives a
 * reservation's state from its dates using an injectable clock. CheckInUseCase passes autofill
 * values to and from SharedPrefsManager.
 */
package usecase

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dortanex.mobile.apps.error.DortanexError
import com.dortanex.mobile.apps.repository.mock.MockRepository
import com.dortanex.mobile.apps.repository.mock.model.CheckInModel
import com.dortanex.mobile.apps.repository.mock.model.ReservationModel
import com.dortanex.sdk.domain.Key
import java.time.LocalDate
import java.util.UUID
import reservation.ReservationData
import reservation.ReservationState
import reservation.ReservationWithKey
import util.SharedPrefsManager

/** Reservations, their keys and check-in forms from the mock repository. */
class ReservationUseCase(private val context: Context) {
    private val data get() = MockRepository.load(context)

    /** Fails for an unknown guest. */
    fun getCheckIn(guestId: String, countryCode: String): Result<CheckInModel> = runCatching {
        val checkIns = data.guests.getValue(guestId).checkIns
        // A missing country with no DEFAULT entry also throws and becomes a failure; with forms
        // for DE and DEFAULT, FR gets DEFAULT.
        checkIns[countryCode] ?: checkIns.getValue("DEFAULT")
    }

    /**
     * The LiveData already holds its value and is never updated; it holds null for an unknown id,
     * and the key is null when the reservation has none.
     */
    fun getReservationWithKey(reservationId: String): LiveData<ReservationWithKey?> =
        MutableLiveData(data.reservations[reservationId]?.let { reservation ->
            ReservationWithKey(reservation, reservation.key?.let { com.dortanex.zdk.Key(context, it.store, Key.Data(it.keyId)) })
        })

    fun requestShareToken(reservationId: String): Result<String> =
        if (reservationId in data.reservations) Result.success(UUID.randomUUID().toString())
        else Result.failure(DortanexError("404", "No reservation $reservationId"))
}

class ReservationStateUseCase(private val today: () -> LocalDate = LocalDate::now) {
    /** Before arrival the stay is upcoming, after departure it is over; in between the key decides. */
    fun loadReservationState(reservation: ReservationModel?): ReservationData {
        // Read once so every comparison uses the same day.
        val today = today()
        val state = when {
            reservation == null -> ReservationState.NO_RESERVATION
            // Both ends are inclusive: on the arrival day and on the departure day, the key
            // decides. A stay before arrival is UPCOMING even without a key.
            today.isBefore(LocalDate.parse(reservation.arrival)) -> ReservationState.UPCOMING
            today.isAfter(LocalDate.parse(reservation.departure)) -> ReservationState.CHECKED_OUT
            reservation.key == null -> ReservationState.NO_KEY
            else -> ReservationState.KEY_ACTIVE
        }
        return ReservationData(state, reservation)
    }
}

class CheckInUseCase(private val sharedPrefsManager: SharedPrefsManager) {
    fun loadAutofill(): Map<String, String> = sharedPrefsManager.readAutofill()

    fun saveFields(values: Map<String, String?>) = sharedPrefsManager.saveAutofill(values)
}
