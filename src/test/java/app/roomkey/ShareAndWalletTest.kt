/*
 * Robolectric tests of sharing a key and adding it to Google Wallet from the room key screen, run
 * against the Dynamic Links and TapAndPay stubs. Sharing ends in a chooser whose text is a short
 * link, which is resolved back to check the deep link inside it. The wallet tests cover creating
 * the wallet and then adding the key, along with each failure that shows an error card.
 */
package app.roomkey

import analytics.AnalyticsService
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import app.signIn
import app.waitUntil
import com.dortanex.mobile.apps.R
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tapandpay.TapAndPay
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.dynamiclinks.dynamicLinks
import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.types.NeonFile
import com.legic.mobile.sdk.api.types.NeonFileState
import dynamiclink.ShortLinkFailureListener
import hotelsite.HotelSiteUseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import usecase.ReservationStateUseCase
import usecase.ReservationUseCase
import util.SharedPrefsManager

@RunWith(RobolectricTestRunner::class)
class ShareAndWalletTest {
    private lateinit var activity: RoomKeyActivity
    /**
     * Looked up on each read, so it follows whichever activity open built last.
     */
    private val viewModel get() = ViewModelProvider(activity)[RoomKeyViewModel::class.java]
    /**
     * Each read registers a launcher whose results are ignored, for calls that need one.
     */
    private val launcher get() = activity.activityResultRegistry.register("test", ActivityResultContracts.StartActivityForResult()) {}

    private fun open(reservationId: String = "R-1001") {
        signIn(reservationId = reservationId)
        activity = Robolectric.buildActivity(RoomKeyActivity::class.java).setup().get()
    }

    private fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()

    private fun click(id: Int) = activity.requireViewById<View>(id).performClick()

    /**
     * Waits for the chooser started through the application, then returns the text of the wrapped
     * send intent as a URI.
     */
    private fun sharedLink(): Uri {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitUntil { app.peekNextStartedActivity() != null }
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return Uri.parse(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareOpensShareSheetWithShortLinkToTheDeepLink() {
        open()
        click(R.id.share)
        val link = sharedLink()
        assertTrue(link.toString().startsWith("https://key.dortanex.example/"))
        // The deep link carries the action and the reservation, then a non-empty token after them.
        val deepLink = Uri.parse(Firebase.dynamicLinks.resolve(link)!!.getQueryParameter("link"))
        assertEquals("https://dortanex.example/share?action=share&reservation=R-1001", deepLink.toString().substringBefore("&token="))
        assertTrue(deepLink.getQueryParameter("token")!!.isNotEmpty())
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.busy).visibility)
    }

    @Test
    fun shareWithoutReservationShowsErrorCard() {
        // R-404 has no reservation, so sharing shows the error card instead of a chooser.
        open("R-404")
        click(R.id.share)
        waitUntil { text(R.id.infoCard) == "Something went wrong\nThe key couldn't be shared.\nPlease try again later." }
    }

    @Test
    fun failedShorteningSharesTheLongLink() {
        open()
        // Calls the failure listener directly: when shortening fails, the shared link parameter is
        // just the base URL plus the given query.
        ShortLinkFailureListener("https://key.dortanex.example", "https://dortanex.example/share", "?action=share", DynamicLinkCallback(viewModel))
            .onFailure(Exception())
        assertEquals("https://dortanex.example/share?action=share", sharedLink().getQueryParameter("link"))
    }

    @Test
    fun walletIsCreatedThenKeyAdded() {
        open()
        val busy = activity.requireViewById<View>(R.id.busy)
        // The first click shows the busy indicator; the stub starts with no wallet, so this run
        // must create one before a linking token can succeed.
        click(R.id.wallet)
        assertEquals(View.VISIBLE, busy.visibility)
        waitUntil { TapAndPay.getClient(activity).getLinkingToken("DORTANEX").isSuccessful }
        // The second click adds the key and ends with the busy indicator hidden and no card shown.
        click(R.id.wallet)
        waitUntil { busy.visibility == View.GONE }
        assertEquals("", text(R.id.infoCard))
    }

    @Test
    fun walletWithoutSynchronisationShowsErrorCard() {
        open()
        // A deployed file with other content is expected to fail synchronisation and show the
        // Wallet error card.
        viewModel.onLinkingTokenReceived(Tasks.forResult("token"), NeonFile("OTHER".toByteArray(), NeonFileState.DEPLOYED), launcher)
        waitUntil { text(R.id.infoCard) == "Something went wrong\nKey couldn't be added to Google Wallet." }
    }

    @Test
    fun walletFailuresShowErrorCard() {
        open()
        val prefs = SharedPrefsManager(activity)
        // A model whose LEGIC manager holds no files, so adding to the wallet finds no key file
        // and shows the general failure card.
        val noFile = RoomKeyViewModel(AnalyticsService(), prefs, HotelSiteUseCase(activity), ReservationUseCase(activity),
            ReservationStateUseCase(), LegicMobileSdkManager(emptyList()), true)
        val cards = mutableListOf<String>()
        noFile.getInfoCardEvents().observeForever { cards += it.infoCard.description }
        noFile.addKeyToWallet(activity, launcher)
        val file = NeonFile("NEON-101".toByteArray(), NeonFileState.DEPLOYED)
        val listener = KeyWalletListener(noFile, TapAndPay.getClient(activity), activity, file, launcher)
        // NETWORK_ERROR gives its own message, while status 15009 falls back to the general one.
        listener.onComplete(Tasks.forException(ApiException(Status(CommonStatusCodes.NETWORK_ERROR))))
        listener.onComplete(Tasks.forException(ApiException(Status(15009))))
        assertEquals(listOf("Failed to add key to wallet", "Failed to add key to wallet due to network error.", "Failed to add key to wallet"), cards)
    }
}
