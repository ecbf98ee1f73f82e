/*
 * Renders the check-in form from the view model's state and feeds user input back on save. Each
 * state emission rebuilds one EditText per field and keys it in a map, so the save button can copy
 * the text back into the matching FormField before asking the view model to save.
 */
package app.roomkey

import analytics.AnalyticsService
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dortanex.mobile.apps.R
import form.FormField
import usecase.CheckInUseCase
import usecase.ReservationUseCase
import util.SharedPrefsManager

/** The check-in form: a row a field, with edit, cancel and save. */
class CheckInActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in)
        val prefs = SharedPrefsManager(this)
        // ViewModelProvider hands back this activity's existing view model when one survives, so
        // the initializer, and with it the use cases, only runs when none exists.
        val viewModel = ViewModelProvider(this, viewModelFactory {
            initializer {
                CheckInViewModel(
                    AnalyticsService(), CheckInUseCase(prefs), ReservationUseCase(applicationContext),
                    alwaysShowPhone = false, enableRegistration = true, prefs
                )
            }
        })[CheckInViewModel::class.java]
        val fields = requireViewById<LinearLayout>(R.id.fields)
        val message = requireViewById<TextView>(R.id.message)
        val inputs = mutableMapOf<FormField, EditText>()

        viewModel.getState().observe(this) { state ->
            fields.removeAllViews()
            inputs.clear()
            state.fields.forEach { field ->
                inputs[field] = EditText(this).apply {
                    hint = field.name
                    setText(field.value)
                    isEnabled = field.editable
                    fields.addView(this)
                }
            }
            message.text = if (state.showEditWarning) "Changes apply to your registration." else ""
        }
        viewModel.getSaveEvent().observe(this, Observer<Void?> { message.text = "Please fill in every required field correctly." })
        viewModel.trackScreen(javaClass.simpleName)

        requireViewById<View>(R.id.edit).setOnClickListener { viewModel.updateFieldEditability() }
        requireViewById<View>(R.id.cancel).setOnClickListener { viewModel.resetState() }
        requireViewById<View>(R.id.save).setOnClickListener {
            // Blank input is stored as null, so FormField.isValid counts it as missing: three
            // spaces in a required field make it invalid.
            inputs.forEach { (field, input) -> field.value = input.text.toString().ifBlank { null } }
            viewModel.save()
        }
    }
}
