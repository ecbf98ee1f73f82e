/*
 * Robolectric tests of app start: the room key screen after a stored sign-in, its check-in button
 * and store link, the SDK configuration following the signed-in user at each application onCreate,
 * and a failed SDK setup ending a suspended call.
 */
package app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.roomkey.CheckInActivity
import app.roomkey.RoomKeyActivity
import com.dortanex.mobile.apps.DortanexApps
import com.dortanex.mobile.apps.R
import app.setup.AuthUserRepository
import app.setup.SetupCallback
import app.setup.ZdkInitializer
import com.dortanex.zdk.ZDK
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import util.SharedPrefsManager

/** The app's start: a signed-in guest opens the app (the README's start example). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Walks the view tree depth-first; visible TextViews, EditTexts included, print as [hint:
     * text], ImageViews print their content description whatever their visibility, and everything
     * else prints nothing.
     */
    private fun show(view: View): String = when (view) {
        is ViewGroup -> (0 until view.childCount).joinToString("") { show(view.getChildAt(it)) }
        is TextView -> if (view.visibility == View.VISIBLE) "[${view.hint?.let { "$it: " }.orEmpty()}${view.text}]\n" else ""
        is ImageView -> "image ${view.contentDescription}\n"
        else -> ""
    }

    @Test
    fun opensRoomKeyScreenThenCheckInAndStore() {
        signIn()
        val roomKey = Robolectric.buildActivity(RoomKeyActivity::class.java).setup().get()
        // The reservation loads asynchronously, so the test waits until its text contains 101.
        waitUntil { roomKey.requireViewById<TextView>(R.id.reservation).text.contains("101") }
        println("Room key screen:\n" + show(roomKey.window.decorView))

        roomKey.requireViewById<View>(R.id.checkIn).performClick()
        // Under Robolectric the click only records the intent, so the check-in screen is built
        // from that same intent.
        val next = shadowOf(roomKey).nextStartedActivity
        assertEquals(CheckInActivity::class.java.name, next.component?.className)
        val checkIn = Robolectric.buildActivity(CheckInActivity::class.java, next).setup().get()
        waitUntil { checkIn.requireViewById<ViewGroup>(R.id.fields).childCount > 0 }
        println("Check-in screen:\n" + show(checkIn.window.decorView))

        roomKey.window.decorView.findViewWithTag<View>("storeLink").performClick()
        val store = shadowOf(roomKey).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.example.guestapp", store.dataString)
    }

    @Test
    fun setsUpSdkForSignedInUserAtStart() {
        // The application's own start has already set up the SDK before any sign-in, so that first
        // configuration has no external user id.
        waitUntil { ZDK.configuration != null }
        assertNull(ZDK.configuration!!.externalUserId)
        signIn()
        (RuntimeEnvironment.getApplication() as DortanexApps).onCreate()
        waitUntil { ZDK.configuration!!.externalUserId == "U-7" }
        // With a blank email the next setup configures no external user id, even though the user
        // id is still stored.
        signIn(email = " ")
        (RuntimeEnvironment.getApplication() as DortanexApps).onCreate()
        waitUntil { ZDK.configuration!!.externalUserId == null }
    }

    @Test
    fun setupFailureEndsSuspendedCallWithException() {
        val app = RuntimeEnvironment.getApplication()
        val initializer = ZdkInitializer(app, AuthUserRepository(SharedPrefsManager(app)))
        var error: Throwable? = null
        // Drives SetupCallback directly: with these arguments setup is expected to fail, and the
        // callback must resume the coroutine with an IllegalArgumentException, caught here through
        // invokeOnCompletion.
        MainScope().async {
            suspendCancellableCoroutine { ZDK.setup(app, "app", "http://sdk.localhost", null, SetupCallback(initializer, it)) }
        }.invokeOnCompletion { error = it }
        waitUntil { error != null }
        assertTrue(error is IllegalArgumentException)
    }
}
