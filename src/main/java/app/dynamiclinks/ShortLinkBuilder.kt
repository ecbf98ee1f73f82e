/*
 * Fills a Firebase Dynamic Links builder with the deep link, domain prefix, and Android, iOS and
 * social meta tag parameters, handing each parameter block to a configurator object.
 */
package app.dynamiclinks

import android.net.Uri
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.androidParameters
import com.google.firebase.dynamiclinks.iosParameters
import com.google.firebase.dynamiclinks.socialMetaTagParameters

class ShortLinkBuilder(
    private val baseUrl: String,
    private val path: String,
    private val domainUriPrefix: String,
) : (DynamicLink.Builder) -> Unit {
    override fun invoke(builder: DynamicLink.Builder) {
        builder.link = Uri.parse("$baseUrl$path")
        builder.domainUriPrefix = domainUriPrefix
        builder.androidParameters("com.example.hotelapp", AndroidLinkConfigurator)
        builder.iosParameters("com.example.hotelapp", IosLinkConfigurator)
        builder.socialMetaTagParameters(SocialMetaTagConfigurator)
    }
}
