/*
 * Two function objects that fill Firebase Dynamic Link builders: one sets the Android fallback
 * URL, the other the social preview title and description. Because they are function types, they
 * can be passed wherever a builder-configuring lambda is expected.
 */
package app.dynamiclinks

import android.net.Uri
import com.google.firebase.dynamiclinks.DynamicLink

object AndroidLinkConfigurator : (DynamicLink.AndroidParameters.Builder) -> Unit {
    override fun invoke(builder: DynamicLink.AndroidParameters.Builder) {
        // Without the app installed, the link opens its store page.
        builder.fallbackUrl = Uri.parse("https://play.google.com/store/apps/details?id=com.example.guestapp")
    }
}

object SocialMetaTagConfigurator : (DynamicLink.SocialMetaTagParameters.Builder) -> Unit {
    override fun invoke(builder: DynamicLink.SocialMetaTagParameters.Builder) {
        builder.title = "Room key"
        builder.description = "A room key was shared with you."
    }
}
