/*
 * Declares the contract a keystore handler fulfils: registration, synchronization, door scanning
 * and unlocking, with results returned through listener interfaces. It also defines the local key
 * and unlock result types those calls share.
 */
package com.dortanex.sdk.keystore

import android.content.Context
import com.dortanex.sdk.domain.Device
import com.dortanex.sdk.domain.Key
import com.dortanex.zdk.Door
import com.dortanex.zdk.Key.OnScanListener
import com.dortanex.zdk.Key.OnUnlockListener

abstract class AbstractUnlockHandler

interface KeyHandler {
    val keys: List<LocalKey>
    val isRegistered: Boolean
    fun register(context: Context, keystore: Key.Store, listener: OnRegisterListener)
    fun scan(device: Device.Data?, key: Key.Data?, listener: OnScanListener)
    fun stopScan(device: Device.Data?, key: Key.Data?)
    fun stopUnlock(device: Device.Data?, key: Key.Data)
    fun synchronize(context: Context, listener: OnSynchronizeListener)
    fun unlock(device: Device.Data, key: Key.Data, door: Door, listener: OnUnlockListener)
    fun unlock(device: Device.Data, key: Key.Data, listener: OnUnlockListener)
    fun unregister(context: Context, listener: OnUnregisterListener)

    interface OnResultListener {
        fun onSuccess()
        fun onFailure(error: Int, errorCode: Int)
    }
    interface OnRegisterListener : OnResultListener
    interface OnSynchronizeListener : OnResultListener
    interface OnUnregisterListener : OnResultListener
}

data class LocalKey(val id: String, val doorZuid: String, val name: String, val validFrom: String, val validTo: String)

/**
 * A mutable result map that listeners fill; the Onity unlock listener adds an "OnityData" entry on
 * success.
 */
class UnlockData : HashMap<String, Any?>()

/**
 * Distinct from unlock.UnlockState, which has the same simple name.
 */
enum class UnlockState { NOT_STARTED, STARTED }
