// Stand-in for Firebase Dynamic Links (not available here): builds the long link from the builder's values and
// shortens it to a code under the domain prefix, kept so that the short link resolves; fails without link or prefix.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.UUID

class DynamicLink {
    class Builder {
        var link: Uri? = null
        var domainUriPrefix: String? = null
        internal val parameters = linkedMapOf<String, String?>()
    }

    class AndroidParameters {
        class Builder {
            var fallbackUrl: Uri? = null
        }
    }

    class IosParameters {
        class Builder {
            var appStoreId: String? = null
            var minimumVersion: String? = null
        }
    }

    class SocialMetaTagParameters {
        class Builder {
            var title: String? = null
            var description: String? = null
        }
    }
}

/**
 * The real ShortDynamicLink also offers a preview link and warnings; this stub carries only the
 * short link.
 */
class ShortDynamicLink(val shortLink: Uri?)

class FirebaseDynamicLinks internal constructor() {
    private val links = mutableMapOf<String, Uri>()

    fun createShortLink(builder: DynamicLink.Builder): Task<ShortDynamicLink> {
        val link = builder.link ?: return Tasks.forException(IllegalArgumentException("Missing link"))
        val prefix = builder.domainUriPrefix ?: return Tasks.forException(IllegalArgumentException("Missing domain prefix"))
        val longLink = Uri.parse(prefix).buildUpon().path("/").appendQueryParameter("link", link.toString())
        builder.parameters.forEach { (name, value) -> if (value != null) longLink.appendQueryParameter(name, value) }
        val code = UUID.randomUUID().toString().take(8)
        links[code] = longLink.build()
        return Tasks.forResult(ShortDynamicLink(Uri.parse("$prefix/$code")))
    }

    /** The long link behind a short link made here. */
    fun resolve(shortLink: Uri): Uri? = links[shortLink.lastPathSegment]
}

private val instance = FirebaseDynamicLinks()

val Firebase.dynamicLinks: FirebaseDynamicLinks get() = instance

/**
 * Completes at once with a random eight-character code kept in memory, while Firebase Dynamic
 * Links asks its service over the network.
 */
fun FirebaseDynamicLinks.shortLinkAsync(init: DynamicLink.Builder.() -> Unit): Task<ShortDynamicLink> =
    createShortLink(DynamicLink.Builder().apply(init))

fun DynamicLink.Builder.androidParameters(packageName: String, init: DynamicLink.AndroidParameters.Builder.() -> Unit) {
    val android = DynamicLink.AndroidParameters.Builder().apply(init)
    parameters["apn"] = packageName
    parameters["afl"] = android.fallbackUrl?.toString()
}

fun DynamicLink.Builder.iosParameters(bundleId: String, init: DynamicLink.IosParameters.Builder.() -> Unit) {
    val ios = DynamicLink.IosParameters.Builder().apply(init)
    parameters["ibi"] = bundleId
    parameters["isi"] = ios.appStoreId
    parameters["imv"] = ios.minimumVersion
}

fun DynamicLink.Builder.socialMetaTagParameters(init: DynamicLink.SocialMetaTagParameters.Builder.() -> Unit) {
    val social = DynamicLink.SocialMetaTagParameters.Builder().apply(init)
    parameters["st"] = social.title
    parameters["sd"] = social.description
}
