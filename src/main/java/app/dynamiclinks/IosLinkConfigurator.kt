/*
 * Sets the App Store id and minimum app version on a Firebase Dynamic Links iOS parameters
 * builder.
 */
package app.dynamiclinks

import com.google.firebase.dynamiclinks.DynamicLink

object IosLinkConfigurator : (DynamicLink.IosParameters.Builder) -> Unit {
    override fun invoke(builder: DynamicLink.IosParameters.Builder) {
        builder.appStoreId = "YOUR_APP_STORE_ID"
        builder.minimumVersion = "4.5.0"
    }
}
