/*
 * Robolectric tests of the room key screen: the header image and reservation text, the reservation
 * state rule by date and key, the tutorial and error cards, unlocking through the SDK key, and how
 * unlock results map to states. The activity is built lazily after signIn, and the view model is
 * the one that activity holds, so each test drives the screen of the mock guest.
 */
package app.roomkey

import android.widget.ImageView
import android.widget.TextView
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.signIn
import app.waitUntil
import com.dortanex.mobile.apps.R
import com.dortanex.mobile.apps.repository.mock.model.KeyModel
import com.dortanex.mobile.apps.repository.mock.model.ReservationModel
import com.dortanex.sdk.domain.Key
import com.dortanex.sdk.keystore.UnlockData
import com.dortanex.zdk.ZDKErrorType
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import reservation.ReservationState
import unlock.UnlockSession
import unlock.UnlockState
import usecase.ReservationStateUseCase

@RunWith(RobolectricTestRunner::class)
class RoomKeyTest {
    /**
     * Sign-in is stored before the activity is built, so its first load sees the guest's ids.
     */
    private val activity by lazy { signIn(); Robolectric.buildActivity(RoomKeyActivity::class.java).setup().get() }
    private val viewModel by lazy { ViewModelProvider(activity)[RoomKeyViewModel::class.java] }

    private fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()

    private fun click(id: Int) = activity.requireViewById<View>(id).performClick()

    @Test
    fun showsHeaderAssetAndReservationState() {
        val header = activity.requireViewById<ImageView>(R.id.header)
        // The header's content description holds the loaded image URL; clearing it and calling
        // loadMobileKeyHeader checks that a reload sets it again.
        waitUntil { header.contentDescription == "https://assets.dortanex.example/mobile-key-header.png" }
        header.contentDescription = null
        viewModel.loadMobileKeyHeader()
        waitUntil { header.contentDescription != null }
        waitUntil { text(R.id.reservation).endsWith(" 101") }
    }

    @Test
    fun reservationStateRule() {
        // Reservation R runs from 2026-12-17 to 2026-12-20; each use case gets a clock that
        // returns the parsed day.
        val key = KeyModel("KEY-101", Key.Store(1, "ACTIVE", "2468", "ONITY-AUTH-101", null))
        fun state(today: String, key: KeyModel?) = ReservationStateUseCase { LocalDate.parse(today) }
            .loadReservationState(ReservationModel("R", "1", "2026-12-17", "2026-12-20", key)).state
        // No reservation gives NO_RESERVATION, the day before check-in gives UPCOMING, the
        // check-out day itself is still KEY_ACTIVE, a mid-stay day without a key gives NO_KEY, and
        // the day after check-out gives CHECKED_OUT.
        assertEquals(ReservationState.NO_RESERVATION, ReservationStateUseCase().loadReservationState(null).state)
        assertEquals(ReservationState.UPCOMING, state("2026-12-16", key))
        assertEquals(ReservationState.KEY_ACTIVE, state("2026-12-20", key))
        assertEquals(ReservationState.NO_KEY, state("2026-12-18", null))
        assertEquals(ReservationState.CHECKED_OUT, state("2026-12-21", key))
    }

    @Test
    fun tutorialAndErrorCardsShowRemoteConfigTexts() {
        click(R.id.tutorial)
        // Each card shows its title and its description on two lines.
        assertEquals("Your room key\nHold your phone close to the door lock and tap Unlock.", text(R.id.infoCard))
        viewModel.getWalletAddedState().value = true
        // After showError the card shows the error title over the message, and the busy indicator
        // is hidden.
        viewModel.showError("Failed.")
        assertEquals("Something went wrong\nFailed.", text(R.id.infoCard))
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.busy).visibility)
    }

    @Test
    fun unlockOpensTheDoorAndStopEndsIt() {
        // Unlock needs the session that the view model creates once the key has loaded.
        waitUntil { viewModel.unlockSession != null }
        click(R.id.unlock)
        waitUntil { text(R.id.unlockState) == "UNLOCK_SUCCESS" }
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { "Room Key" in it.msg })
        // Stop marks the session stopped; clearing the state text and unlocking again checks that
        // the same session can unlock once more.
        click(R.id.stopUnlock)
        assertTrue(viewModel.unlockSession!!.isStopped)
        activity.requireViewById<TextView>(R.id.unlockState).text = ""
        click(R.id.unlock)
        waitUntil { text(R.id.unlockState) == "UNLOCK_SUCCESS" }
    }

    @Test
    fun unlockFailsForKeyTheLockDoesNotAccept() {
        // Store 199 carries key data KEY-999, which the lock does not grant, so unlock ends in
        // UNLOCK_FAILED.
        val store = Key.Store(199, "ACTIVE", "2468", "ONITY-AUTH-101", "https://onity-cloud.localhost")
        viewModel.unlockSession = UnlockSession(com.dortanex.zdk.Key(activity, store, Key.Data("KEY-999")), viewModel)
        click(R.id.unlock)
        waitUntil { text(R.id.unlockState) == "UNLOCK_FAILED" }
    }

    @Test
    fun completedResultWinsOverFailure() {
        // Puts the UnlockResult into an AssaData map inside the unlock data.
        fun data(result: Any) = UnlockData().apply { put("AssaData", hashMapOf("UnlockResult" to result)) }
        val states = mutableListOf<UnlockState>()
        viewModel.getUnlockStateEvents().observeForever { states += it }
        // UNLOCK_OPERATION_COMPLETED maps to UNLOCK_COMPLETED on success and on failure alike; any
        // other result on success gives UNLOCK_SUCCESS, and a failure without it gives
        // UNLOCK_FAILED.
        viewModel.onUnlock(data("UNLOCK_OPERATION_COMPLETED"))
        viewModel.onUnlock(data(1))
        viewModel.onUnlockFailed(ZDKErrorType.UNLOCK_ERROR, data("UNLOCK_OPERATION_COMPLETED"))
        viewModel.onUnlockFailed(ZDKErrorType.UNLOCK_ERROR, UnlockData())
        assertEquals(listOf(UnlockState.UNLOCK_COMPLETED, UnlockState.UNLOCK_SUCCESS, UnlockState.UNLOCK_COMPLETED, UnlockState.UNLOCK_FAILED), states)
    }
}
