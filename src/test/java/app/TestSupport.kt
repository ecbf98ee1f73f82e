package app

import android.os.Looper
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import util.SharedPrefsManager

/** Stores a signed-in guest of the mock data where sign-in would. */
fun signIn(guestId: String = "G-100", reservationId: String = "R-1001", email: String = "ada@dortanex.example") {
    RuntimeEnvironment.getApplication().getSharedPreferences(SharedPrefsManager.PREFS, 0).edit()
        .putString(SharedPrefsManager.USER_ID, " U-7 ").putString(SharedPrefsManager.EMAIL, email)
        .putString(SharedPrefsManager.GUEST_ID, guestId).putString(SharedPrefsManager.RESERVATION_ID, reservationId)
        .commit()
}

/** Runs the main looper (its clock too) until the condition holds, while background work finishes. */
fun waitUntil(condition: () -> Boolean) {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}
