/*
 * Reservation states, a state paired with its reservation, and a reservation paired with an
 * optional SDK key.
 */
package reservation

import com.dortanex.mobile.apps.repository.mock.model.ReservationModel
import com.dortanex.zdk.Key

enum class ReservationState { NO_RESERVATION, UPCOMING, NO_KEY, KEY_ACTIVE, CHECKED_OUT }

data class ReservationData(val state: ReservationState, val reservation: ReservationModel?)

class ReservationWithKey(val reservation: ReservationModel, val key: Key?)
