/*
 * Adapters that turn Onity results into the SDK's scan and unlock listener calls. The scan
 * listener forwards found locks as doors or reports SCAN_ERROR. The scan-and-unlock listener picks
 * one door from those found and asks the handler to unlock it. The unlock listener reports the
 * open result and tags the unlock data with the lock zuid.
 */
package com.dortanex.sdk.keystore.onity

import com.dortanex.sdk.domain.Device
import com.dortanex.sdk.domain.Key
import com.dortanex.sdk.internal.DortanexLog
import com.dortanex.sdk.keystore.UnlockData
import com.dortanex.sdk.keystore.UnlockState
import com.dortanex.zdk.Door
import com.dortanex.zdk.Key.OnScanListener
import com.dortanex.zdk.Key.OnUnlockListener
import com.dortanex.zdk.ZDKErrorType

internal class OnityKeyHandlerScanListener(
    private val listener: OnScanListener,
    private val handler: OnityKeyHandler,
    private val key: Key.Data?
) : OnityLocksCallback {
    override fun invoke(locks: List<OnityLock>, error: OnityError?, errorCode: Int) {
        if (error == null) return listener.onDoorsFound(locks)
        DortanexLog.printLog("OnityScan", DortanexLog.LogLevel.WARN, "Scan for key ${key?.id} failed: $errorCode")
        // The handler's unlock state is reset before the failure is reported, so the listener
        // already sees NOT_STARTED.
        handler.setUnlockState(UnlockState.NOT_STARTED)
        listener.onScanFailed(ZDKErrorType.SCAN_ERROR)
    }
}

internal class OnityKeyHandlerScanAndUnlockListener(
    private val listener: OnUnlockListener,
    private val unlockData: UnlockData,
    private val doorZuid: String?,
    private val handler: OnityKeyHandler,
    private val key: Key.Data
) : OnScanListener {
    private var opened = false

    override fun onDoorsFound(doors: List<Door>) {
        if (opened) return
        // A null doorZuid takes the first door. With doors A and B, zuid B picks B; zuid C fails
        // with DOOR_NOT_FOUND and leaves opened false, so a later batch can still match.
        val door = doors.firstOrNull { doorZuid == null || it.zuid == doorZuid }
            ?: return listener.onUnlockFailed(ZDKErrorType.DOOR_NOT_FOUND, unlockData)
        // Set before unlocking so any further batch is ignored.
        opened = true
        handler.unlock(Device.Data(), key, door, listener)
    }

    override fun onScanFailed(errorType: ZDKErrorType) = listener.onUnlockFailed(errorType, unlockData)
}

internal class OnityKeyHandlerUnlockListener(
    private val lock: OnityLock,
    private val listener: OnUnlockListener,
    private val unlockData: UnlockData
) : OnityCallback {
    override fun invoke(error: OnityError?, errorCode: Int) {
        if (error != null) return listener.onUnlockFailed(ZDKErrorType.UNLOCK_ERROR, unlockData)
        unlockData["OnityData"] = hashMapOf("LockZuid" to lock.zuid)
        listener.onUnlock(unlockData)
    }
}
