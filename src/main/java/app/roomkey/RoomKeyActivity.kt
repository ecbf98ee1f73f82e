/*
 * Wires the room key screen to its view model: five observable streams are rendered into views,
 * and the buttons call view-model actions or open the check-in form. Beyond the view model, the
 * activity keeps only the activity-result launcher, which it passes on for the wallet flow.
 */
package app.roomkey

import analytics.AnalyticsService
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dortanex.mobile.apps.R
import com.legic.mobile.sdk.api.LegicMobileSdkManager
import hotelsite.HotelSiteUseCase
import usecase.ReservationStateUseCase
import usecase.ReservationUseCase
import util.SharedPrefsManager

/** The room key screen: reservation, unlock, wallet, share and tutorial. */
class RoomKeyActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_key)
        val prefs = SharedPrefsManager(this)
        val viewModel = ViewModelProvider(this, viewModelFactory {
            initializer {
                RoomKeyViewModel(
                    AnalyticsService(), prefs, HotelSiteUseCase(applicationContext), ReservationUseCase(applicationContext),
                    ReservationStateUseCase(), LegicMobileSdkManager(), walletAvailable = true
                )
            }
        })[RoomKeyViewModel::class.java]
        // Registered in onCreate because the Activity Result API requires registration before the
        // activity starts; the result itself is ignored.
        val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}

        // The header's content description becomes the asset URL, or null when the event or its
        // URL is null.
        viewModel.getSiteAssetEvents().observe(this) { requireViewById<ImageView>(R.id.header).contentDescription = it?.url }
        viewModel.getReservationState().observe(this) {
            // For example, KEY_ACTIVE with room 204 shows "KEY_ACTIVE 204", while no reservation
            // shows "NO_RESERVATION " with a trailing space.
            requireViewById<TextView>(R.id.reservation).text = "${it.state} ${it.reservation?.roomNumber.orEmpty()}"
        }
        viewModel.getUnlockStateEvents().observe(this) { requireViewById<TextView>(R.id.unlockState).text = it.name }
        viewModel.getInfoCardEvents().observe(this) {
            requireViewById<TextView>(R.id.infoCard).text = "${it.infoCard.title}\n${it.infoCard.description}"
        }
        viewModel.getWalletAddedState().observe(this) {
            // True shows the busy view; false removes it from the layout.
            requireViewById<View>(R.id.busy).visibility = if (it) View.VISIBLE else View.GONE
        }

        // Passes this screen's class name and true to the view model.
        requireViewById<View>(R.id.unlock).setOnClickListener { viewModel.onUnlockRequested(javaClass.simpleName, true) }
        requireViewById<View>(R.id.stopUnlock).setOnClickListener { viewModel.stopUnlock() }
        requireViewById<View>(R.id.tutorial).setOnClickListener { viewModel.showKeyTutorial(null) }
        requireViewById<View>(R.id.wallet).setOnClickListener { viewModel.addKeyToWallet(this, launcher) }
        requireViewById<View>(R.id.share).setOnClickListener { viewModel.shareKey() }
        requireViewById<View>(R.id.checkIn).setOnClickListener { startActivity(Intent(this, CheckInActivity::class.java)) }
    }
}
