/*
 * Declares a check-in screen host's contract: observable event and state streams, plus commands
 * for messages, loading, navigation, closing and opening links.
 */
package app.roomkey

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import events.ErrorEvent
import infocard.InfoCardEvent
import util.SingleLiveEvent

interface CheckInNavigator {

    fun getNavigationEvents(): SingleLiveEvent<*>

    fun getDataEvents(): SingleLiveEvent<InfoCardEvent?>

    fun getErrorEvents(): SingleLiveEvent<ErrorEvent?>

    fun getTitleLiveData(): LiveData<*>

    /**
     * Unlike the title stream, the state stream is mutable, so callers may also write to it.
     */
    fun getStateLiveData(): MutableLiveData<*>

    fun showMessage(message: String)

    fun setProgressVisible(visible: Boolean)

    fun showLoading()

    fun hideLoading()

    fun onBackPressed()

    fun showSaveSuccess()

    fun navigateBack()

    fun dismiss()

    fun finishActivity()

    fun openUrl(url: String)
}
