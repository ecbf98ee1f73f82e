/*
 * Handles the result of a wallet token request. On success it hands the token task to
 * RoomKeyViewModel together with the neon file and result launcher. Failures are sorted by
 * ApiException status code into wallet creation, an error card or no action.
 */
package app.roomkey

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.viewModelScope
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tapandpay.TapAndPayClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.legic.mobile.sdk.api.types.NeonFile
import kotlinx.coroutines.launch

class KeyWalletListener(
    private val viewModel: RoomKeyViewModel,
    private val walletClient: TapAndPayClient,
    private val activity: Activity,
    private val neonFile: NeonFile,
    private val launcher: ActivityResultLauncher<Intent>
) : OnCompleteListener<String> {
    /**
     * Called when the wallet task finishes; only network errors and status 15009 are shown to the
     * user.
     */
    override fun onComplete(task: Task<String>) {
        if (task.isSuccessful) {
            // Launching in viewModelScope ties the linking work to the ViewModel's lifetime rather
            // than this listener's.
            viewModel.viewModelScope.launch {
                viewModel.onLinkingTokenReceived(task, neonFile, launcher)
            }
        } else {
            // The cast allows a null exception, in which case none of the status checks match and
            // the failure passes silently.
            val apiException = task.exception as ApiException?
            if (apiException != null && apiException.statusCode == 15002) {
                // Status 15002 shows no error; it starts wallet creation from the activity with
                // request code 12345 and leaves the result to the activity.
                walletClient.createWallet(activity, 12345)
            } else if (apiException != null && apiException.statusCode == 15009) {
                Log.e(
                    "RoomKeyViewModel",
                    apiException.stackTraceToString(),
                    apiException
                )
                Log.e(
                    "RoomKeyViewModel",
                    "API Exception: ${apiException.message}15002",
                    apiException
                )
                // Status 15009 is logged and then shown as an error card.
                viewModel.showError("Failed to add key to wallet")
            } else {
                // Only a network error produces a message here; any other status ends without
                // logging or user feedback.
                if (apiException != null && apiException.statusCode == CommonStatusCodes.NETWORK_ERROR) {
                    Log.e(
                        "RoomKeyViewModel",
                        apiException.stackTraceToString(),
                        apiException
                    )
                    Log.e(
                        "RoomKeyViewModel",
                        "API Exception: ${apiException.message}15002",
                        apiException
                    )
                    viewModel.showError("Failed to add key to wallet due to network error.")
                }
            }
        }
    }
}
