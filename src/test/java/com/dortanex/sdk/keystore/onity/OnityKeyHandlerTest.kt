/*
 * Robolectric tests of OnityKeyHandler against the OnityCloud mock, which is reset before each
 * test: registering and synchronizing, unlocking per key, a busy second scan, instance reuse by
 * pin, unregistering, and a wrong authorization code. One Recorder implements every listener and
 * logs each callback in order, so each test asserts an exact callback sequence. The main looper is
 * idled after each call whose result is posted there.
 */
package com.dortanex.sdk.keystore.onity

import android.os.Looper
import com.dortanex.sdk.domain.Device
import com.dortanex.sdk.domain.Key
import com.dortanex.sdk.keystore.KeyHandler
import com.dortanex.sdk.keystore.KeyHandler.OnRegisterListener
import com.dortanex.sdk.keystore.KeyHandler.OnSynchronizeListener
import com.dortanex.sdk.keystore.KeyHandler.OnUnregisterListener
import com.dortanex.sdk.keystore.LocalKey
import com.dortanex.sdk.keystore.UnlockData
import com.dortanex.zdk.Door
import com.dortanex.zdk.ZDKErrorType
import onity.OnityCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.dortanex.zdk.Key as ZdkKey

@RunWith(RobolectricTestRunner::class)
class OnityKeyHandlerTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Logs success and failure as strings, found doors as their zuid list, and error types as
     * themselves.
     */
    private class Recorder : OnRegisterListener, OnSynchronizeListener, OnUnregisterListener,
        ZdkKey.OnScanListener, ZdkKey.OnUnlockListener {
        val events = mutableListOf<Any>()
        override fun onSuccess() { events += "success" }
        override fun onFailure(error: Int, errorCode: Int) { events += "failure" }
        override fun onDoorsFound(doors: List<Door>) { events.add(doors.map { it.zuid }) }
        override fun onScanFailed(errorType: ZDKErrorType) { events += errorType }
        override fun onUnlock(unlockData: UnlockData) { events += "unlock" }
        override fun onUnlockFailed(errorType: ZDKErrorType, unlockData: UnlockData) { events += errorType }
    }

    /**
     * Each test passes its own id; the pin and code can be overridden for the reuse and wrong-code
     * cases.
     */
    private fun store(id: Long, pin: String = "2468", code: String = "ONITY-AUTH-101") =
        Key.Store(id, "ACTIVE", pin, code, "https://sync.example")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Registers with a throwaway recorder and idles, so registration has finished before the test
     * makes its own calls.
     */
    private fun registered(id: Long): KeyHandler = OnityKeyHandler.getInstance(context, store(id)).also {
        it.register(context, store(id), Recorder())
        idle()
    }

    @Before
    fun reset() = OnityCloud.reset()

    @Test
    fun registerAndSynchronizeGiveTheGrantedLock() {
        val handler = OnityKeyHandler.getInstance(context, store(1))
        val recorder = Recorder()
        handler.register(context, store(1), recorder)
        idle()
        handler.synchronize(context, recorder)
        idle()
        assertEquals(listOf("success", "success"), recorder.events)
        // After synchronizing, the handler holds the one granted key for LOCK-101, with its stay
        // dates.
        assertEquals(listOf(LocalKey("KEY-101", "LOCK-101", "Room 101", "2026-12-17", "2026-12-20")), handler.keys)
    }

    @Test
    fun unlockOpensGrantedDoorOnlyForItsKey() {
        val handler = registered(2)
        val recorder = Recorder()
        handler.unlock(Device.Data(), Key.Data("KEY-101"), recorder)
        idle()
        // Stops the first unlock before trying KEY-999, which gets UNLOCK_ERROR instead of an
        // unlock.
        handler.stopUnlock(null, Key.Data("KEY-101"))
        handler.unlock(Device.Data(), Key.Data("KEY-999"), recorder)
        idle()
        assertEquals(listOf("unlock", ZDKErrorType.UNLOCK_ERROR), recorder.events)
    }

    @Test
    fun secondScanIsBusy() {
        val handler = registered(3)
        val recorder = Recorder()
        // The second scan starts while the first is pending and fails at once with SERVICE_BUSY,
        // before the first reports LOCK-101 on idle.
        handler.scan(null, null, recorder)
        handler.scan(null, null, recorder)
        idle()
        assertEquals(listOf(ZDKErrorType.SERVICE_BUSY, listOf("LOCK-101")), recorder.events)
    }

    @Test
    fun getInstanceIsRenewedOnlyWhenThePinChanges() {
        val handler = OnityKeyHandler.getInstance(context, store(4))
        assertSame(handler, OnityKeyHandler.getInstance(context, store(4)))
        // The same id and pin give the same handler; a new pin gives a new one.
        assertNotSame(handler, OnityKeyHandler.getInstance(context, store(4, pin = "1357")))
    }

    @Test
    fun unregisterRemovesTheAuthorization() {
        val handler = registered(5)
        val recorder = Recorder()
        handler.unregister(context, recorder)
        idle()
        assertEquals(listOf("success"), recorder.events)
        assertFalse(handler.isRegistered)
    }

    @Test
    fun registerWithWrongCodeFails() {
        // A handler whose registration uses the wrong code reports failure and stays unregistered.
        val handler = OnityKeyHandler.getInstance(context, store(6, code = "WRONG"))
        val recorder = Recorder()
        handler.register(context, store(6, code = "WRONG"), recorder)
        idle()
        assertEquals(listOf("failure"), recorder.events)
        assertFalse(handler.isRegistered)
    }
}
