/*
 * Declares the app-side callback for Legic SDK events and a listener that the SDK calls for file
 * synchronization. The listener does no work itself: each event it overrides is relaunched on the
 * main dispatcher in the given scope, so callback code runs on the main thread.
 */
package app.roomkey

import android.content.Intent
import com.legic.mobile.sdk.api.NeonFileEventListener
import com.legic.mobile.sdk.api.types.LoggingApi
import com.legic.mobile.sdk.api.types.LoginStatus
import com.legic.mobile.sdk.api.types.ResultType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The Legic SDK's events as the app handles them. */
interface LegicMobileSdkEventCallback {
    fun onStartUserVerification(registrationId: String, intent: Intent)
    fun onCertUpdateRequired()
    fun onFilesUpdated(neonFileUids: Array<ByteArray?>, logEntries: Array<LoggingApi.LogEntry?>)
    fun onFileSynchronization(neonFileUid: ByteArray)
    fun onNoFileForSynchronization()
    fun onError(result: ResultType)
    fun onNeonApiLoginFailed(neonFileUid: ByteArray?, loginStatus: LoginStatus?)
    fun onDeviceRegisteringFailed(neonFileUid: ByteArray?, loginStatus: LoginStatus?)
}

/** Registered with the Legic SDK; hands each of its events to the callback on the main thread. */
class NeonFileListener(private val callback: LegicMobileSdkEventCallback, private val scope: CoroutineScope) : NeonFileEventListener {
    override fun onFileSynchronization(neonFileUid: ByteArray) {
        // Because the call is launched rather than made directly, events that arrive after the
        // scope is cancelled never reach the callback.
        scope.launch(Dispatchers.Main) { callback.onFileSynchronization(neonFileUid) }
    }

    override fun onNoFileForSynchronization() {
        scope.launch(Dispatchers.Main) { callback.onNoFileForSynchronization() }
    }
}
