/*
 * Inflates the store-link layout and attaches a StoreLinkListener, built from this fragment, to
 * its button.
 */
package store

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dortanex.mobile.apps.R

/** A button that opens the app's store page. */
class StoreLinkFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_store_link, container, false).apply {
            requireViewById<View>(R.id.storeLink).setOnClickListener(StoreLinkListener(this@StoreLinkFragment))
        }
}
