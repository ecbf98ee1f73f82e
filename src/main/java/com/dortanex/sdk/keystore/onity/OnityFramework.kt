/*
 * Adapts the OnityCloud API to callbacks the key handler can use. It keeps the authorization token
 * and passes it to every request after authorize. Each returned status code becomes an OnityError
 * category, with null meaning success. A scan counter lets late results from a stopped or
 * superseded scan be dropped.
 */
package com.dortanex.sdk.keystore.onity

import android.content.Context
import com.dortanex.sdk.domain.Key
import com.dortanex.sdk.keystore.LocalKey
import com.dortanex.zdk.Door
import onity.OnityCloud
import onity.OnityCloudLock

internal enum class OnityError(val value: Int) { AUTHORIZATION(1), SYNC(2), SCAN(3), OPEN(4), REMOVE(5) }

internal typealias OnityCallback = (error: OnityError?, errorCode: Int) -> Unit
internal typealias OnityLocksCallback = (locks: List<OnityLock>, error: OnityError?, errorCode: Int) -> Unit

internal data class OnityConfiguration(val pinCode: String?, val authCode: String?, val syncDns: String?)

internal class OnityLock(val onityLock: OnityCloudLock) : Door {
    override val zuid get() = onityLock.zuid

    /**
     * Builds a LocalKey with the lock's key zuid as id, its zuid as door, its device name as name
     * and its access dates as validity.
     */
    fun toDortanexKey() = LocalKey(onityLock.keyZuid, zuid, onityLock.deviceName, onityLock.accessStartDate, onityLock.accessEndDate)

    override fun toString() = "${onityLock.deviceName} ($zuid, key ${onityLock.keyZuid})"
}

// Adapter over the Onity locks and cloud: holds the authorization and turns answers into callbacks.
internal class OnityFramework private constructor() {
    private var token: String? = null
    private var scanId = 0

    /**
     * Any code other than OnityCloud.OK becomes the given category.
     */
    private fun error(error: OnityError, code: Int) = if (code == OnityCloud.OK) null else error

    fun needsAuthorizationWithServer() = token == null

    fun authorize(context: Context, keystore: Key.Store, syncDns: String?, authCode: String?, pinCode: String?, callback: OnityCallback) =
        OnityCloud.authorize(authCode, pinCode) { t, code ->
            token = t ?: token
            callback(error(OnityError.AUTHORIZATION, code), code)
        }

    fun startScanning(pinCode: String?, listener: OnityLocksCallback) {
        // Each scan captures the next id. For example, start a scan (id 1), then stop (counter 2),
        // and that scan's late result is dropped; a newer scan drops older ones the same way.
        val id = ++scanId
        OnityCloud.scan(token, pinCode) { locks, code ->
            // Results of a stopped scan are dropped.
            if (id == scanId) listener(locks.map(::OnityLock), error(OnityError.SCAN, code), code)
        }
    }

    fun stopScanning() {
        scanId++
    }

    fun requestSyncIfNeeded(force: Boolean, includeKeys: Boolean, callback: OnityCallback) =
        OnityCloud.sync(token) { code -> callback(error(OnityError.SYNC, code), code) }

    fun listAuthorizedLocks(pinCode: String?, callback: OnityLocksCallback) =
        OnityCloud.locks(token, pinCode) { locks, code -> callback(locks.map(::OnityLock), error(OnityError.SYNC, code), code) }

    fun openLock(lock: OnityLock, pinCode: String?, keyId: String, listener: OnityCallback) =
        OnityCloud.open(token, lock.zuid, pinCode, keyId) { code -> listener(error(OnityError.OPEN, code), code) }

    fun removeAuthorizations(callback: OnityCallback) =
        OnityCloud.revoke(token) { code ->
            token = null
            callback(error(OnityError.REMOVE, code), code)
        }

    companion object {
        fun initFramework(context: Context, keyStore: Key.Store) = OnityFramework()
    }
}
