/*
 * Turns a created key link into a plain-text share through the system chooser, or into a
 * view-model error when the link is null.
 */
package app.roomkey

import android.content.Intent
import android.net.Uri
import com.dortanex.mobile.apps.DortanexApps

/** Hands the key link to the user's share sheet. */
class DynamicLinkCallback(private val viewModel: RoomKeyViewModel) {
    fun onLinkCreated(link: Uri?) {
        if (link == null) return viewModel.showError("The key link couldn't be created.")
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link.toString())
        // The activity is started from the application context, so FLAG_ACTIVITY_NEW_TASK is
        // required.
        DortanexApps.appContext().startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
