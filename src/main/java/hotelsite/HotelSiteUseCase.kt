/*
 * Returns the site assets from mock data, loading and caching the JSON on first use.
 */
package hotelsite

import android.content.Context
import com.dortanex.mobile.apps.repository.database.entity.SiteAppAsset
import com.dortanex.mobile.apps.repository.mock.MockRepository

class HotelSiteUseCase(private val context: Context) {
    fun getSiteAssets(): List<SiteAppAsset>? = MockRepository.load(context).siteAssets
}
