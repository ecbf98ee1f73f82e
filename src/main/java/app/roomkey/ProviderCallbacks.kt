/*
 * Declares the provider selection screen's contract: selecting, refreshing and retrying providers,
 * loading control, back navigation, and event streams for providers, status, loading, maps and
 * site assets.
 */
package app.roomkey

import com.dortanex.mobile.apps.domain.datamodel.SiteAsset
import com.dortanex.mobile.apps.maps.datamodel.MapDataModel
import util.SingleLiveEvent

interface ProviderCallbacks {
    fun onProviderSelected(providerCode: String)
    fun hideLoading()
    fun refreshProviders()
    fun setLoading(loading: Boolean)
    fun onRetry()
    fun onBack()
    fun getProviderEvents(): SingleLiveEvent<*>
    /**
     * Key-value details arrive as ordered string pairs.
     */
    fun getKeyValueEvents(): SingleLiveEvent<List<Pair<String, String>>>
    fun getProviderStatusEvents(): SingleLiveEvent<*>
    fun getLoadingEvents(): SingleLiveEvent<*>
    fun getMapEvents(): SingleLiveEvent<List<MapDataModel>>
    fun getSiteAssetEvents(): SingleLiveEvent<SiteAsset?>
}
