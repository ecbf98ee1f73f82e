/*
 * Firebase task listeners that hand DynamicLinkCallback the short link on success, or a long link
 * built from its parts on failure.
 */
package dynamiclink

import android.net.Uri
import app.roomkey.DynamicLinkCallback
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.ShortDynamicLink

class ShortLinkSuccessListener(private val callback: DynamicLinkCallback) : OnSuccessListener<ShortDynamicLink> {
    override fun onSuccess(link: ShortDynamicLink) = callback.onLinkCreated(link.shortLink)
}

/** Shares the long link when no short link could be made. */
class ShortLinkFailureListener(
    private val uriPrefix: String,
    private val deepLink: String,
    private val endLink: String,
    private val callback: DynamicLinkCallback
) : OnFailureListener {
    /**
     * With prefix P, deep link D and end link E, this yields P/?link= followed by D+E
     * percent-encoded, so the slashes and query characters of D+E stay inside one parameter.
     */
    override fun onFailure(e: Exception) = callback.onLinkCreated(Uri.parse("$uriPrefix/?link=${Uri.encode(deepLink + endLink)}"))
}
