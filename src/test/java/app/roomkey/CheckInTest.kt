/*
 * Robolectric tests of the check-in form: fields load for the signed-in guest, edit mode unlocks
 * them field by field, save validates the values and stores them for autofill, and FormField has a
 * validity rule. ViewModelProvider hands each test the same CheckInViewModel that the activity
 * uses, and the form is driven through its views.
 */
package app.roomkey

import analytics.AnalyticsService
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.signIn
import app.waitUntil
import com.dortanex.mobile.apps.R
import form.FormField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import usecase.CheckInUseCase
import usecase.ReservationUseCase
import util.SharedPrefsManager

@RunWith(RobolectricTestRunner::class)
class CheckInTest {
    /**
     * Fields load asynchronously, so this waits until the view model has published its first
     * state.
     */
    private fun open(): CheckInActivity = Robolectric.buildActivity(CheckInActivity::class.java).setup().get().also {
        waitUntil { viewModel(it).getState().value != null }
    }

    private fun viewModel(activity: CheckInActivity) = androidx.lifecycle.ViewModelProvider(activity)[CheckInViewModel::class.java]

    private fun fields(activity: CheckInActivity) = viewModel(activity).getState().value!!.fields

    /**
     * Finds an input by its hint, which holds the field name; the cast requires every child of the
     * fields group to be an EditText.
     */
    private fun input(activity: CheckInActivity, name: String) =
        activity.requireViewById<ViewGroup>(R.id.fields).let { group ->
            (0 until group.childCount).map { group.getChildAt(it) as EditText }.first { it.hint == name }
        }

    private fun click(activity: CheckInActivity, id: Int) = activity.requireViewById<View>(id).performClick()

    @Test
    fun loadsFieldsWithoutTitlesAllReadOnly() {
        signIn()
        val activity = open()
        // The mock guest's five fields in this order, all read-only at first; loading must also
        // log a User Profile analytics event.
        assertEquals(listOf("firstName", "lastName", "phone", "nationality", "bookingReference"), fields(activity).map { it.name })
        assertTrue(fields(activity).none { it.editable })
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { "User Profile" in it.msg })
    }

    @Test
    fun unknownGuestGetsEmptyForm() {
        // G-404 has no guest data, so the form has no fields.
        signIn(guestId = "G-404")
        assertTrue(fields(open()).isEmpty())
    }

    @Test
    fun editFollowsModelWithPhoneLockedAndCancelLocksAll() {
        signIn()
        val activity = open()
        click(activity, R.id.edit)
        // After Edit, phone and bookingReference stay locked and the edit warning shows; Cancel
        // locks every field again.
        assertEquals(listOf(true, true, false, true, false), fields(activity).map { it.editable })
        assertTrue(viewModel(activity).getState().value!!.showEditWarning)
        click(activity, R.id.cancel)
        assertTrue(fields(activity).none { it.editable })

        val app = RuntimeEnvironment.getApplication()
        val prefs = SharedPrefsManager(app)
        // A model built directly with both flags true makes phone editable after
        // updateFieldEditability, unlike the screen opened above.
        val always = CheckInViewModel(AnalyticsService(), CheckInUseCase(prefs), ReservationUseCase(app), true, true, prefs)
        waitUntil { always.getState().value != null }
        always.updateFieldEditability()
        assertTrue(always.getState().value!!.fields.first { it.name == "phone" }.editable)
    }

    @Test
    fun saveWithEmptyRequiredFieldIsRefused() {
        signIn()
        val activity = open()
        click(activity, R.id.edit)
        // Only firstName is filled, so save is refused with the required-field message and no
        // autofill values are written.
        input(activity, "firstName").setText("Ada")
        click(activity, R.id.save)
        assertEquals("Please fill in every required field correctly.", activity.requireViewById<TextView>(R.id.message).text)
        assertTrue(SharedPrefsManager(activity).readAutofill().isEmpty())
    }

    @Test
    fun saveStoresValuesAndPrefillsNextForm() {
        signIn()
        val activity = open()
        click(activity, R.id.edit)
        // Save succeeds with phone left empty and sets saveData; the values are written
        // asynchronously, hence the wait for nationality.
        mapOf("firstName" to "Ada", "lastName" to "Lovelace", "phone" to "", "nationality" to "FR")
            .forEach { (name, value) -> input(activity, name).setText(value) }
        click(activity, R.id.save)
        assertTrue(viewModel(activity).getState().value!!.saveData)
        waitUntil { SharedPrefsManager(activity).readAutofill()["nationality"] == "FR" }
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { "CHECK_IN_SAVED" in it.msg })

        // A fresh screen fills its inputs and field values from the saved autofill values.
        val next = open()
        assertEquals("Ada", input(next, "firstName").text.toString())
        assertEquals("FR", fields(next).first { it.name == "nationality" }.value)
    }

    @Test
    fun validityRule() {
        // Builds one field named f with the given rule and value, and reads isValid.
        fun field(required: Boolean, dataList: List<String>?, value: String?) =
            FormField("f", "TEXT", required, dataList).apply { this.value = value }.isValid
        // Cases: blank text in a required field is invalid; null in an optional field is valid
        // even with a list; a value outside dataList is invalid; a required listed value is valid.
        assertFalse(field(true, null, " "))
        assertTrue(field(false, listOf("FR"), null))
        assertFalse(field(false, listOf("FR"), "XX"))
        assertTrue(field(true, listOf("FR"), "FR"))
    }
}
