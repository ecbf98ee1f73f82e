/*
 * Backs the room-key screen. It loads the site's image assets and the current reservation, runs
 * door unlocks, adds the key to a wallet, shares the key by short link, and reports each outcome
 * through LiveData and single-shot events. At construction it fetches the assets on IO and
 * subscribes to the reservation stream. Each reservation emission replaces unlockSession, which
 * startUnlock, stopUnlock and cancelUnlock then read and flip. Info cards find their header image
 * by name in the cached asset list, so a card built before that load finishes has a null image
 * url.
 */
package app.roomkey

import actions.InfoCardAction
import analytics.AnalyticsEvent
import analytics.AnalyticsService
import analytics.AnalyticsTags
import analytics.ScreenViewEvent
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tapandpay.TapAndPay
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.dynamiclinks.dynamicLinks
import com.google.firebase.dynamiclinks.shortLinkAsync
import com.google.firebase.remoteconfig.remoteConfig
import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.types.NeonFile
import com.legic.mobile.sdk.api.types.NeonFileState
import com.legic.mobile.sdk.api.types.LoggingApi
import com.legic.mobile.sdk.api.types.LoginStatus
import com.legic.mobile.sdk.api.types.ResultType
import com.dortanex.mobile.apps.R
import com.dortanex.mobile.apps.DortanexApps
import com.dortanex.mobile.apps.domain.datamodel.SiteAsset
import com.dortanex.mobile.apps.error.DortanexError
import com.dortanex.mobile.apps.repository.database.entity.SiteAppAsset
import com.dortanex.mobile.apps.widget.infocard.model.InfoCardDataModel
import com.dortanex.sdk.keystore.UnlockData
import com.dortanex.zdk.ZDKErrorType
import com.dortanex.zdk.Key
import util.SharedPrefsManager
import util.SingleLiveEvent
import app.dynamiclinks.ShortLinkBuilder
import dynamiclink.ShortLinkFailureListener
import dynamiclink.ShortLinkSuccessListener
import hotelsite.HotelSiteUseCase
import infocard.InfoCardEvent
import reservation.ReservationData
import unlock.UnlockSession
import unlock.UnlockState
import usecase.ReservationStateUseCase
import usecase.ReservationUseCase
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Acts as the screen's navigator, as its own coroutine scope and as the listener for key unlock
 * results, so the callbacks below come in through Key.OnUnlockListener.
 */
class RoomKeyViewModel(
    private val analyticsService: AnalyticsService,
    private val sharedPrefsManager: SharedPrefsManager,
    private val hotelSiteUseCase: HotelSiteUseCase,
    private val useCase: ReservationUseCase,
    private val reservationStateUseCase: ReservationStateUseCase,
    private val legicMobileSdkManager: LegicMobileSdkManager,
    val walletAvailable: Boolean,
) : ViewModel(), KeyWalletNavigator, CoroutineScope, Key.OnUnlockListener {

    /**
     * Coroutines launched from this ViewModel run on the IO dispatcher unless they name another
     * one, and are cancelled when it is cleared.
     */
    override val coroutineContext: CoroutineContext
        get() = viewModelScope.coroutineContext + Dispatchers.IO

    /**
     * Replaced on every reservation emission and null when the reservation has no key; while it is
     * null the unlock methods do nothing.
     */
    var unlockSession: UnlockSession? = null

// Lists
    private val assets = CopyOnWriteArrayList<SiteAppAsset>()

// Single Live Events
    private val infoCardEvents: SingleLiveEvent<InfoCardEvent> = SingleLiveEvent()
    /**
     * Single-shot channels: a value is meant to be handled once by the observer, unlike the
     * LiveData state below, which holds its latest value.
     */
    private val reservationIdEvents: SingleLiveEvent<String> = SingleLiveEvent()
    private val unlockStateEvents: SingleLiveEvent<UnlockState> = SingleLiveEvent()
    /**
     * Carries a header image for the screen. It is posted from IO in init, so it goes through
     * postValue.
     */
    private val siteAssetEvents: SingleLiveEvent<SiteAsset?> = SingleLiveEvent()

// Live Data
    private val reservationState: MediatorLiveData<ReservationData> = MediatorLiveData()
    /**
     * Set to true when a wallet add or key share starts. It is set back to false when the request
     * ends, when the wallet reports the key added, or when an error card is shown.
     */
    private val walletAddedState: MutableLiveData<Boolean> = MutableLiveData()


    /**
     * The asset load and the reservation subscription run independently, so the reservation state
     * can arrive before the assets are cached.
     */
    init {
        launch {
            // The list starts empty, so a failed or null load leaves every header lookup returning
            // null.
            assets.clear()
            // A null result skips both the cache fill and the header event.
            hotelSiteUseCase.getSiteAssets()?.let {
                assets.addAll(it)
                // Picks the entry named MOBILE_KEY_HEADER; if none matches, the posted SiteAsset
                // has a null url and timestamp.
                val headerAsset = it.firstOrNull { asset -> asset.name == "MOBILE_KEY_HEADER" }
                SiteAsset(headerAsset?.url, headerAsset?.timeStamp?.toString()).also(
                    siteAssetEvents::postValue
                )
            }
        }

        // reservation updates
        val data = useCase.getReservationWithKey(sharedPrefsManager.getReservationId().orEmpty())
        // Each reservation emission sets the unlock session for its key, then starts its own load on
        // IO and posts the resulting state.
        reservationState.addSource(data) { reservation ->
            unlockSession = reservation?.key?.let { UnlockSession(it, this) }
            // The raw reservation is passed on even when null, and the state use case decides what
            // a null reservation means.
            val guestReservation = reservation?.reservation
            // Each emission starts its own load on IO, through coroutineContext, and posts the
            // result with postValue.
            launch {
                reservationState.postValue(reservationStateUseCase.loadReservationState(guestReservation))
            }
        }
    }



    /**
     * Runs only if a session exists and is not already unlocking, so repeated taps do not start a
     * second unlock. The flags are set before key.unlock is called.
     */
    override fun startUnlock() {
        unlockSession?.takeIf { !it.isUnlocking }?.also {
            it.isStopped = false
            it.isUnlocking = true
            it.key.unlock(it)
        }
    }

    /**
     * Guarded by isStopped, not isUnlocking, so it also stops a session that is not mid-unlock, as
     * long as it has not been stopped already.
     */
    override fun stopUnlock() {
        unlockSession?.takeIf { !it.isStopped }?.also {
            it.isStopped = true
            it.isUnlocking = false
            it.key.stopUnlock()
        }
    }

    /**
     * Unlike stopUnlock, this acts only while an unlock is running. An idle session is left
     * untouched.
     */
    override fun cancelUnlock() {
        unlockSession?.takeIf { it.isUnlocking }?.also {
            it.isStopped = true
            it.isUnlocking = false
            it.key.stopUnlock()
        }
    }

    /**
     * Looks inside unlockData for an "AssaData" map and reads its "UnlockResult" string from it. A
     * missing key, a value of the wrong type or any other string gives false.
     */
    private fun isUnlockCompleted(unlockData: UnlockData): Boolean =
        ((unlockData.get("AssaData") as? HashMap<*, *>)?.get("UnlockResult") as? String) == "UNLOCK_OPERATION_COMPLETED"

    /**
     * A reported success counts as COMPLETED only when the nested result says the operation
     * completed; otherwise it is plain SUCCESS. This uses setValue, which LiveData accepts only on
     * the main thread.
     */
    override fun onUnlock(unlockData: UnlockData) {
        if (isUnlockCompleted(unlockData)) {
            unlockStateEvents.value = UnlockState.UNLOCK_COMPLETED
        } else {
            unlockStateEvents.value = UnlockState.UNLOCK_SUCCESS
        }
    }

    /**
     * A failure whose data still carries the completed result is reported as COMPLETED rather than
     * FAILED.
     */
    override fun onUnlockFailed(errorType: ZDKErrorType, unlockData: UnlockData) {
        if (isUnlockCompleted(unlockData)) {
            unlockStateEvents.value = UnlockState.UNLOCK_COMPLETED
        } else {
            unlockStateEvents.value = UnlockState.UNLOCK_FAILED
        }
    }


    /**
     * Takes the first DEPLOYED file from the SDK. A null list throws at !! and an empty one throws
     * at first(); the catch turns both into an error card, and showError clears the busy flag.
     */
    @SuppressLint("RestrictedApi")
    override fun addKeyToWallet(activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        try {
            walletAddedState.value = true
            val neonFile =
                legicMobileSdkManager.getAllNeonFilesWithState(NeonFileState.DEPLOYED)!!
                    .first()
            // Requests a wallet linking token from TapAndPay. The task completes later and is
            // handled by a KeyWalletListener holding this ViewModel, the client, the activity, the
            // file and the launcher.
            with(TapAndPay.getClient(activity)) {
                getLinkingToken("DORTANEX").addOnCompleteListener(
                    KeyWalletListener(
                        this@RoomKeyViewModel, this, activity, neonFile, launcher
                    )
                )
            }
        } catch (e: Exception) {
            // This catch covers only the synchronous steps; anything that goes wrong after the
            // token request returns is not caught here.
            showError("Failed to add key to wallet")
        }

    }

    // Sends the wallet linking token to the backend and waits for the key file to synchronize.
    fun onLinkingTokenReceived(
        task: Task<String>,
        neonFile: NeonFile,
        launcher: ActivityResultLauncher<Intent>,
    ) {
        // Runs on Main because the completion below writes walletAddedState with setValue and may
        // call showError.
        launch(Dispatchers.Main) {
            val sessionId = task.result
            // The file id bytes are Base64-encoded so they can sit inside the JSON string.
            val fileId = Base64.getEncoder().encodeToString(neonFile.fileId)
            // Builds a JSON message whose sessionId field is the linking token from the task.
            val message =
                "{ \"subject\": \"dortanexGoogleWalletPocTriggerReadV1\",\"sessionId\": \"$sessionId\",\"fileId\": \"$fileId\"}".trim()
            // The backend message is sent before the sync polling starts.
            legicMobileSdkManager.sendLcMessageToBackendProject(message.toByteArray(Charsets.UTF_8), neonFile)
            // The callback runs inside this Main coroutine. true clears the busy flag and false
            // shows the error card.
            synchronizeWithRetry(launcher) { success ->
                if (success) {
                    walletAddedState.value = false
                } else {
                    showError("Key couldn't be added to Google Wallet.")
                }
            }
        }
    }

    /**
     * Clears the busy flag once the wallet reports the key added.
     */
    override fun onWalletKeyAdded() {
        walletAddedState.value = false
    }

    override fun onWalletSetupDismissed() {
    }

    /**
     * Marks busy and logs the share event. It then fetches a share token on IO and returns to Main
     * to clear the flag and either build a short link or show an error card.
     */
    override fun shareKey() {
        walletAddedState.value = true
        analyticsService.logEvent(AnalyticsEvent.SHARE_KEY)
        launch(Dispatchers.Main) {
            val reservationId = sharedPrefsManager.getReservationId().orEmpty()
            // The use case returns a Result, so a failed request arrives as an exception inside
            // the Result rather than being thrown here.
            val result = withContext(Dispatchers.IO) {
                useCase.requestShareToken(reservationId)
            }
            walletAddedState.value = false
            // Runs only on success. The short link is built from three parts taken from string
            // resources plus the query.
            result.getOrNull()?.also { token ->
                val dynamicLinkCallback = DynamicLinkCallback(this@RoomKeyViewModel)

                val context: Context = DortanexApps.appContext()
                val deeplinkSchema = context.getString(R.string.deeplinkSchema)
                // uriPrefix is the schema, then "://", then the urlPrefix resource; deepLink below
                // follows the same pattern.
                val uriPrefix = buildString {
                    append(
                        deeplinkSchema,
                        "://",
                        context.getString(R.string.urlPrefix)
                    )
                }
                val deepLink = buildString { append(deeplinkSchema, "://", context.getString(R.string.deepLink)) }
                // For reservation "R1" and token "T" this gives
                // "?action=share&reservation=R1&token=T".
                val endLink = "?action=share&reservation=$reservationId&token=$token"
                // The short link is created asynchronously. The success listener gets only the
                // callback, while the failure listener also gets the three link parts.
                Firebase.dynamicLinks.shortLinkAsync(
                    ShortLinkBuilder(
                        deepLink, endLink, uriPrefix
                    )
                ).addOnSuccessListener(ShortLinkSuccessListener(dynamicLinkCallback))
                    .addOnFailureListener(
                        ShortLinkFailureListener(uriPrefix, deepLink, endLink, dynamicLinkCallback)
                    )

            }

            // Reached for a failed Result; it shows an info card instead of a link.
            val error = result.exceptionOrNull()
            if (error != null) {
                // Remote config text may hold a literal backslash followed by n. The regex turns
                // each one into a real line break, so "Try\nagain" is shown on two lines.
                val message = if (error is DortanexError) {
                    if (error.code == "213") {
                        Firebase.remoteConfig.getString("share_key_error_description")
                            .replace(Regex("\\\\n"), "\n")
                    } else {
                        Firebase.remoteConfig.getString("share_key_error_description")
                            .replace(Regex("\\\\n"), "\n")
                    }
                } else {
                    Firebase.remoteConfig.getString("share_key_error_description")
                        .replace(Regex("\\\\n"), "\n")
                }

                // The error card uses the key-tutorial header image, not ERROR_HEADER.
                val headerAsset = assets.firstOrNull { asset -> asset.name == "KEY_TUTORIAL_HEADER" }
                val asset = SiteAsset(headerAsset?.url, headerAsset?.timeStamp?.toString())

                InfoCardDataModel(
                    tag = AnalyticsTags.SHARE_KEY_ERROR,
                    siteAsset = asset,
                    placeHolder = R.drawable.header_room_key,
                    title = Firebase.remoteConfig.getString("error_title")
                        .replace(Regex("\\\\n"), "\n"),
                    description = message,
                    primaryBtn = Firebase.remoteConfig.getString("ok_action")
                        .replace(Regex("\\\\n"), "\n")
                ).let {
                    infoCardEvents.value = InfoCardEvent(it)
                }

            }
        }
    }

    /**
     * Registers an SDK event callback, asks the backend to synchronize up to three times with
     * growing waits, and reports whether a file synchronization event arrived. The callback is
     * invoked once, either as soon as the flag is seen or after the third attempt.
     */
    private suspend fun synchronizeWithRetry(
        launcher: ActivityResultLauncher<Intent>,
        synchronizeResult: (Boolean) -> Unit,
    ) {

        // The SDK callback sets the flag and the retry loop reads it. It only ever goes from false
        // to true.
        var hasSynchronized = false
        // Only two events act here: user verification launches the given intent and file
        // synchronization sets the flag. onError only logs.
        val callback = object : LegicMobileSdkEventCallback{
            override fun onStartUserVerification(
                registrationId: String,
                intent: Intent
            ) {
                // Hands the SDK's verification intent to the caller's launcher so the result comes
                // back to the activity.
                launcher.launch(intent)
            }

            override fun onCertUpdateRequired() {
                //no-op
            }

            override fun onFilesUpdated(
                neonFileUids: Array<ByteArray?>,
                logEntries: Array<LoggingApi.LogEntry?>
            ) {
                //no-op
            }

            override fun onFileSynchronization(
                neonFileUid: ByteArray
            ) {
                hasSynchronized = true
            }

            override fun onNoFileForSynchronization() {
                //no-op
            }

            override fun onError(result: ResultType) {
                Log.d("RoomKeyViewModel", "onError $result")
            }

            override fun onNeonApiLoginFailed(
                neonFileUid: ByteArray?,
                loginStatus: LoginStatus?
            ) {
                //no-op
            }

            override fun onDeviceRegisteringFailed(
                neonFileUid: ByteArray?,
                loginStatus: LoginStatus?
            ) {
                //no-op
            }
        }
        // The listener is registered before the first synchronize call, so an event from that call
        // can set the flag.
        legicMobileSdkManager.registerForNeonFileEvents(NeonFileListener(callback, this))

        // retry with exponential backoff: 2s, 4s, 8s
        repeat(3) { attempt ->
            try {
                // attempt 0, 1, 2 gives 2^attempt × 2000 = 2000, 4000, 8000 ms, about 14 s in
                // total when nothing throws.
                val delayTime = 2.0.pow(attempt).toLong() * 2000L
                legicMobileSdkManager.synchronizeWithBackend()
                // If synchronizeWithBackend throws, this wait is skipped and the flag is checked
                // at once.
                delay(delayTime)
            } catch (e: Exception) {
                // failures are retried on the next attempt
            }
            // The flag is checked after each wait, so success is reported at the first check that
            // finds it set.
            if (hasSynchronized) {
                synchronizeResult(hasSynchronized)
                return
            }
            Log.d("RoomKeyViewModel", "Synchronize with backend attempt ${attempt + 1}")
        }
        // Reached only after the third check, so it reports whatever the flag holds then.
        synchronizeResult(hasSynchronized)
    }

    /**
     * Returns an empty string when no reservation id is stored.
     */
    override fun getReservationId(): String {
        return sharedPrefsManager.getReservationId().orEmpty()
    }

    override fun getReservationIdEvents(): SingleLiveEvent<String> {
        return reservationIdEvents
    }

    /**
     * Posts the cached MOBILE_KEY_HEADER again. Before the asset load finishes, the lookup finds
     * nothing and the url and timestamp are null.
     */
    override fun loadMobileKeyHeader() {
        val headerAsset = assets.firstOrNull { asset -> asset.name == "MOBILE_KEY_HEADER" }
        siteAssetEvents.postValue(
            SiteAsset(
                headerAsset?.url,
                headerAsset?.timeStamp?.toString()
            )
        )
    }

    /**
     * The card carries the caller's action and isAsset = true. It uses setValue, so this must run
     * on the main thread.
     */
    override fun showKeyTutorial(action: InfoCardAction?) {
        val headerAsset = assets.firstOrNull { asset -> asset.name == "KEY_TUTORIAL_HEADER" }
        SiteAsset(headerAsset?.url, headerAsset?.timeStamp?.toString()).let { asset ->
            InfoCardDataModel(
                tag = AnalyticsTags.KEY_TUTORIAL,
                siteAsset = asset,
                placeHolder = R.drawable.header_room_key,
                title = Firebase.remoteConfig.getString("key_tutorial_title"),
                description = Firebase.remoteConfig.getString("key_tutorial_description"),
                primaryBtn = Firebase.remoteConfig.getString("ok_action"),
                isAsset = true
            ).let {
                infoCardEvents.setValue(InfoCardEvent(it, action))
            }
        }
    }

    /**
     * Clears the busy flag first, so a failed wallet or share flow does not leave it stuck at
     * true, then shows a card with the ERROR_HEADER image.
     */
    override fun showError(messageBody: String) {
        walletAddedState.value = false
        val headerAsset = assets.firstOrNull { asset -> asset.name == "ERROR_HEADER" }
        val asset = SiteAsset(headerAsset?.url, headerAsset?.timeStamp?.toString())
        InfoCardDataModel(
            tag = "ADD_TO_WALLET_ERROR_TAG",
            siteAsset = asset,
            placeHolder = R.drawable.header_room_key,
            title = Firebase.remoteConfig.getString("error_title").replace(Regex("\\\\n"), "\n"),
            description = messageBody,
            primaryBtn = Firebase.remoteConfig.getString("ok_action").replace(Regex("\\\\n"), "\n")
        ).let {
            infoCardEvents.value = InfoCardEvent(it)
        }
    }

    override fun getInfoCardEvents(): SingleLiveEvent<InfoCardEvent> {
        return infoCardEvents
    }

    override fun getReservationState(): MediatorLiveData<ReservationData> {
        return reservationState
    }

    override fun getUnlockStateEvents(): SingleLiveEvent<UnlockState> {
        return unlockStateEvents
    }

    override fun getWalletAddedState(): MutableLiveData<Boolean> {
        return walletAddedState
    }

    override fun getSiteAssetEvents(): SingleLiveEvent<SiteAsset?> {
        return siteAssetEvents
    }

    /**
     * Logs a screen view under the caller's class name and starts an unlock only when
     * unlockIfSuccess is true; startUnlock's own guards still apply.
     */
    override fun onUnlockRequested(
        className: String,
        unlockIfSuccess: Boolean
    ) {
        analyticsService.logScreenView(ScreenViewEvent("Room Key", className))
        if (unlockIfSuccess) {
            startUnlock()
        }
    }
}
