/*
 * Declares the room key screen's wallet and unlock contract. It covers commands to add or share a
 * key, to start, cancel or stop unlocking, and to show errors and tutorials. It also exposes
 * streams for the reservation, unlock state, info cards, site assets and whether a wallet key was
 * added.
 */
package app.roomkey

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dortanex.mobile.apps.domain.datamodel.SiteAsset
import actions.InfoCardAction
import infocard.InfoCardEvent
import unlock.UnlockState
import util.SingleLiveEvent

interface KeyWalletNavigator {

    fun onWalletKeyAdded()
    fun startUnlock()
    fun cancelUnlock()
    /**
     * Logs the room key screen view for className; unlockIfSuccess also starts an unlock.
     */
    fun onUnlockRequested(className: String, unlockIfSuccess: Boolean)
    fun stopUnlock()

    fun onWalletSetupDismissed()
    fun loadMobileKeyHeader()
    fun addKeyToWallet(activity: Activity, launcher: ActivityResultLauncher<Intent>)
    fun shareKey()

    fun showError(messageBody: String)

    fun showKeyTutorial(action: InfoCardAction?)

    fun getReservationIdEvents(): SingleLiveEvent<String>
    fun getReservationState(): LiveData<*>
    fun getReservationId(): String

    fun getUnlockStateEvents(): SingleLiveEvent<UnlockState>
    fun getInfoCardEvents(): SingleLiveEvent<InfoCardEvent>
    fun getSiteAssetEvents(): SingleLiveEvent<SiteAsset?>

    /**
     * The wallet-added state is exposed as mutable, so its observers can also set it.
     */
    fun getWalletAddedState(): MutableLiveData<Boolean>

}
