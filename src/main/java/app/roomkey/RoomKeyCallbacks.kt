/*
 * Declares room key screen callbacks for wallet availability, offers, refresh, resume, content
 * cards and route navigation, plus navigation, message, site asset and wallet-availability
 * streams.
 */
package app.roomkey

import androidx.lifecycle.MutableLiveData
import com.dortanex.mobile.apps.domain.datamodel.SiteAsset
import com.dortanex.mobile.apps.mystay.datamodel.ContentCardDataModel
import util.SingleLiveEvent

interface RoomKeyCallbacks {

    fun isWalletAvailable(): Boolean
    /**
     * The offer may be null, and the check-out string is passed alongside it.
     */
    fun onOfferSelected(offer: ContentCardDataModel.Offer?, checkOut: String)
    fun onRefresh()
    fun onResume()
    fun onContentCardClicked(contentCardDataModel: ContentCardDataModel)
    fun onNavigate(targetRoute: String)
    fun getNavigationEvents(): MutableLiveData<*>
    fun getMessageEvents(): MutableLiveData<*>
    fun getSiteAssetEvents(): SingleLiveEvent<SiteAsset?>
    fun getWalletAvailableEvents(): SingleLiveEvent<Boolean>
}
