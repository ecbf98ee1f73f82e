/*
 * The SDK's public key object. It resolves its Onity key handler from the context and store,
 * registers the keystore when the handler is not registered yet, then unlocks and passes the
 * results to the caller's listener.
 */
package com.dortanex.zdk

import android.content.Context
import com.dortanex.sdk.domain.Device
import com.dortanex.sdk.keystore.KeyHandler
import com.dortanex.sdk.keystore.UnlockData
import com.dortanex.sdk.keystore.onity.OnityKeyHandler
import com.dortanex.sdk.domain.Key as DomainKey

interface Door {
    val zuid: String
}

enum class ZDKErrorType { SERVICE_BUSY, UNLOCK_ERROR, NOT_REGISTERED, DOOR_NOT_FOUND, SCAN_ERROR }

class Key(
    private val context: Context,
    private val store: DomainKey.Store,
    private val data: DomainKey.Data,
    private val device: Device.Data = Device.Data()
) {
    interface OnScanListener {
        fun onDoorsFound(doors: List<Door>)
        fun onScanFailed(errorType: ZDKErrorType)
    }

    interface OnUnlockListener {
        fun onUnlock(unlockData: UnlockData)
        fun onUnlockFailed(errorType: ZDKErrorType, unlockData: UnlockData)
    }

    /**
     * A getter, so OnityKeyHandler.getInstance runs on every access rather than once.
     */
    private val handler get() = OnityKeyHandler.getInstance(context, store)

    // Registers the keystore first when needed, then opens any door of this key.
    fun unlock(listener: OnUnlockListener) {
        // Read once so that registration and the unlock after it use the same handler.
        val handler = handler
        if (handler.isRegistered) return handler.unlock(device, data, listener)
        handler.register(context, store, object : KeyHandler.OnRegisterListener {
            override fun onSuccess() = handler.unlock(device, data, listener)
            // The register error codes are dropped; the caller gets NOT_REGISTERED with a fresh,
            // empty UnlockData.
            override fun onFailure(error: Int, errorCode: Int) = listener.onUnlockFailed(ZDKErrorType.NOT_REGISTERED, UnlockData())
        })
    }

    fun stopUnlock() = handler.stopUnlock(device, data)
}
