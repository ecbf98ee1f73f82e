/*
 * Adapts the lock framework to the KeyHandler contract for one keystore. register authorizes the
 * device with the keystore's pin, registration code and URL. synchronize requests a sync and then
 * replaces the cached authorized locks, which the keys property turns into domain keys. Unlocking
 * is gated by one unlockState flag: scan starts only from NOT_STARTED, and a door is opened
 * directly only while a scan is running and the door is an OnityLock; otherwise the handler scans
 * first. The companion keeps one handler per keystore id and rebuilds it when that keystore's
 * settings change.
 */
package com.dortanex.sdk.keystore.onity

import android.content.Context
import com.dortanex.sdk.domain.Device
import com.dortanex.sdk.domain.Key
import com.dortanex.sdk.internal.DortanexLog
import com.dortanex.sdk.internal.DortanexLog.LogLevel.ERROR
import com.dortanex.sdk.internal.DortanexLog.LogLevel.INFO
import com.dortanex.sdk.internal.DortanexLog.LogLevel.WARN
import com.dortanex.sdk.keystore.AbstractUnlockHandler
import com.dortanex.sdk.keystore.KeyHandler
import com.dortanex.sdk.keystore.KeyHandler.OnRegisterListener
import com.dortanex.sdk.keystore.KeyHandler.OnSynchronizeListener
import com.dortanex.sdk.keystore.KeyHandler.OnUnregisterListener
import com.dortanex.sdk.keystore.LocalKey
import com.dortanex.sdk.keystore.UnlockData
import com.dortanex.sdk.keystore.UnlockState
import com.dortanex.zdk.Door
import com.dortanex.zdk.Key.OnScanListener
import com.dortanex.zdk.Key.OnUnlockListener
import com.dortanex.zdk.ZDKErrorType
import java.util.concurrent.ConcurrentHashMap

/**
 * The constructor is private, so instances come only from getInstance. framework and configuration
 * are fixed from keyStore at construction, so changed keystore settings need a new instance.
 */
internal class OnityKeyHandler private constructor(context: Context, val keyStore: Key.Store) : AbstractUnlockHandler(), KeyHandler {

    private val className = OnityKeyHandler::class.java.canonicalName

    private val framework = OnityFramework.initFramework(context, keyStore)
    private val configuration = OnityConfiguration(keyStore.pin, keyStore.registrationCode, keyStore.registrationUrl)

    /**
     * Keyed by lock zuid and filled only by fetchAuthorizedLocks, so it stays empty and keys
     * returns an empty list until a synchronize succeeds.
     */
    private val authorizedLocks = hashMapOf<String, OnityLock>()

    /**
     * scan moves this to STARTED and stopScan moves it back to NOT_STARTED. The scan listeners
     * receive this handler and can change it through setUnlockState.
     */
    private var unlockState = UnlockState.NOT_STARTED

    override val keys: List<LocalKey>
        get() {

            DortanexLog.printLog(className, INFO, "INFO_ONITY_GET_KEYS, LocalKey count: ${authorizedLocks.size}")

            // A new list is built on every read, and one server log line is written per lock.
            val keys = authorizedLocks.values.map {
                DortanexLog.serverLog(
                    className, INFO,
                    "INFO_ONITY_GET_KEYS_FROM_THIRD_PARTY_SDK_INFO " +
                        "KeyZuid: ${it.onityLock.keyZuid} " +
                        "Access to locks: ${it.onityLock.deviceName} " +
                        "Access start date: ${it.onityLock.accessStartDate} " +
                        "Access end date: ${it.onityLock.accessEndDate}"
                )
                it.toDortanexKey()
            }
            return keys
        }

    override val isRegistered: Boolean
        get() = !framework.needsAuthorizationWithServer()

    override fun register(
        context: Context,
        keystore: Key.Store,
        listener: OnRegisterListener
    ) {

        // Reading keys here also writes one log line per cached lock.
        DortanexLog.serverLog(className, INFO, "INFO_START_ONITY_REGISTER_KEYSTORES ${keys.size} Keys")

        // The keystore argument goes to the framework, but the pin and registration values come
        // from the keyStore this instance was built with.
        framework.authorize(
            context,
            keystore,
            configuration.syncDns,
            configuration.authCode,
            configuration.pinCode
        ) { error, errorCode ->
            if (error != null) {
                DortanexLog.serverLog(className, ERROR, "ERROR_ONITY_REGISTER_KEYSTORES $errorCode", sendToServer = true)
                listener.onFailure(error.value, errorCode)
                return@authorize
            }

            DortanexLog.serverLog(className, INFO, "INFO_FINISHED_ONITY_REGISTER_KEYSTORES")

            listener.onSuccess()
        }
    }

    override fun scan(device: Device.Data?, key: Key.Data?, listener: OnScanListener) {
        // Example: a second scan, or a scanAndUnlock, made while a scan is still active gets
        // SERVICE_BUSY and never reaches the framework.
        if (unlockState != UnlockState.NOT_STARTED) {
            listener.onScanFailed(ZDKErrorType.SERVICE_BUSY)
            return
        }
        // The state is set before scanning starts, so a call made during startScanning already
        // sees STARTED.
        setUnlockState(UnlockState.STARTED)
        framework.startScanning(configuration.pinCode, OnityKeyHandlerScanListener(listener, this, key))
    }

    override fun stopScan(device: Device.Data?, key: Key.Data?) {
        // The state is reset before scanning stops, so a new scan is accepted as soon as this
        // returns.
        setUnlockState(UnlockState.NOT_STARTED)
        framework.stopScanning()
    }

    override fun stopUnlock(device: Device.Data?, key: Key.Data) {
        stopScan(device, key)
    }

    override fun synchronize(
        context: Context,
        listener: OnSynchronizeListener
    ) {
        DortanexLog.serverLog(className,  INFO, "INFO_ONITY_REQUEST_SYNC")

        // Both flags are true here, unlike the background activity sync. The cached locks are
        // refreshed only after the sync succeeds.
        framework.requestSyncIfNeeded(true, true) { error, errorCode ->
            if (error != null) {
                DortanexLog.serverLog(className, ERROR, "ERROR_ONITY_REQUEST_SYNC $errorCode", sendToServer = true)
                listener.onFailure(error.value, errorCode)
                return@requestSyncIfNeeded
            }

            fetchAuthorizedLocks(listener)
        }
    }

    override fun unlock(device: Device.Data, key: Key.Data, door: Door, listener: OnUnlockListener) {
        // A direct open needs a running scan and a door of the framework's own type. Any other
        // door falls back to a scan that targets that door's zuid.
        if (unlockState == UnlockState.STARTED && door is OnityLock) {
            unlock(door, key.id, listener)
        } else {
            scanAndUnlock(device, key, door.zuid, listener)
        }
    }

    override fun unlock(device: Device.Data, key: Key.Data, listener: OnUnlockListener) {
        // With no door given, the scan listener receives a null zuid.
        scanAndUnlock(device, key, null, listener)
    }

    override fun unregister(context: Context, listener: OnUnregisterListener) {
        DortanexLog.serverLog(className, INFO, "INFO_START_ONITY_UNREGISTER_KEYSTORES")
        // Scanning is stopped before authorizations are removed. The finished message is logged on
        // both the success and the failure path.
        framework.stopScanning()
        framework.removeAuthorizations { error, errorCode ->
            if (error != null) {
                DortanexLog.serverLog(className, ERROR, "ERROR_ONITY_UNREGISTER_KEYSTORES $errorCode", sendToServer = true)
                DortanexLog.serverLog(className, INFO, "INFO_FINISHED_ONITY_UNREGISTER_KEYSTORES")
                listener.onFailure(error.value, errorCode)
                return@removeAuthorizations
            }
            DortanexLog.serverLog(className, INFO, "INFO_FINISHED_ONITY_UNREGISTER_KEYSTORES")
            listener.onSuccess()
        }
    }

    private fun fetchAuthorizedLocks(listener: OnSynchronizeListener) {
        framework.listAuthorizedLocks(configuration.pinCode) { locks, error, errorCode ->

            if (error != null) {
                DortanexLog.serverLog(className, ERROR, "ERROR_ONITY_REQUEST_SYNC $errorCode", sendToServer = true)
                listener.onFailure(error.value, errorCode)
                return@listAuthorizedLocks
            }

            DortanexLog.serverLog(className, INFO, "INFO_ONITY_REQUEST_SYNC_SUCCESS Found ${locks.size} locks: ${locks.joinToString { it.toString() }}")

            // The map is cleared before refilling, so locks missing from the new list disappear.
            // If two locks share a zuid, only the later one is kept.
            authorizedLocks.clear()
            authorizedLocks.putAll(locks.associateBy { it.zuid })

            listener.onSuccess()
        }
    }

    private fun scanAndUnlock(
        device: Device.Data,
        key: Key.Data,
        doorZuid: String?,
        listener: OnUnlockListener
    ) {
        // Each attempt gets its own UnlockData, which is passed to the listener on failure as well
        // as on success.
        val unlockData = UnlockData()
        // Because this goes through scan, the busy check applies here too.
        scan(device, key, OnityKeyHandlerScanAndUnlockListener(listener, unlockData, doorZuid, this, key))
    }

    private fun unlock(lock: OnityLock?, keyId: String, listener: OnUnlockListener) {
        val unlockData = UnlockData()
        // A null lock reports UNLOCK_ERROR at once without calling the framework.
        lock?.let {
            framework.openLock(it, configuration.pinCode, keyId, OnityKeyHandlerUnlockListener(it, listener, unlockData))
        } ?: run {
            listener.onUnlockFailed(ZDKErrorType.UNLOCK_ERROR, unlockData)
        }
    }

    /**
     * Internal so that the scan and unlock listeners can reset the state when they finish.
     */
    internal fun setUnlockState(value: UnlockState) {
        DortanexLog.printLog(className, INFO, "Unlocking state: $value")
        unlockState = value
    }

    /**
     * Synchronize lock activities with Onity cloud servers; failures are only logged.
     */
    internal fun synchronizeLockActivitiesWithOnityCloud() {
        // Both flags are false, unlike synchronize. The cached locks are not refreshed here, and a
        // failure produces only a warning.
        framework.requestSyncIfNeeded(false, false) { error, errorCode ->
            if (error != null) {
                DortanexLog.serverLog(className, WARN, "WARN_ONITY_SYNC_LOCK_ACTIVITIES_WITH_CLOUD_FAILED: $error: '$errorCode'")
            }
        }
    }

    /**
     * Only reads [isRegistered]; the result is ignored.
     */
    fun ensureInstanceIsInitialized(context: Context) {
        isRegistered
    }

    companion object {

        /**
         * Holds one handler per keystore id. A ConcurrentHashMap allows lookups from several
         * threads, although getInstance does its check and its insert as separate steps.
         */
        private val keyHandlerInstances = ConcurrentHashMap<Long, OnityKeyHandler>()

        private fun deleteKeyHandler(keystoreId: Long) {
            try {
                keyHandlerInstances.remove(keystoreId)
            } catch (e: NumberFormatException) {
            }
        }

        private fun isKeystoreConfigurationDataModified(keystore: Key.Store, newKeystore: Key.Store): Boolean {
            // Only these four fields decide whether to rebuild. Changes to any other keystore
            // field reuse the cached handler.
            return keystore.state != newKeystore.state ||
                keystore.pin != newKeystore.pin ||
                keystore.registrationCode != newKeystore.registrationCode ||
                keystore.registrationUrl != newKeystore.registrationUrl
        }

        fun getInstance(context: Context, keyStore: Key.Store): KeyHandler {
            // Example: the cached handler for id 7 was built with an old pin. The pin differs, so
            // that handler is removed and a new one is built and stored under 7.
            val instanceFromMap = keyHandlerInstances[keyStore.id]

            instanceFromMap?.let {
                if (!isKeystoreConfigurationDataModified(it.keyStore, keyStore)) {
                    return it
                }

                deleteKeyHandler(keyStore.id)
            }

            val keyHandler = OnityKeyHandler(context, keyStore)
            keyHandlerInstances[keyStore.id] = keyHandler

            return keyHandler
        }
    }
}
