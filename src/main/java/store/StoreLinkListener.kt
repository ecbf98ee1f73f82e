/*
 * Opens the guest app's store page through the hosting fragment when the view is clicked.
 */
package store

import android.content.Intent
import android.net.Uri
import android.view.View

class StoreLinkListener(private val fragment: StoreLinkFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Any failure to start the activity, such as no app handling the link, is caught and
        // ignored, so the click does nothing.
        try {
            fragment.startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=com.example.guestapp"
                    )
                )
            )
        } catch (e: Exception) {
        }
    }
}
