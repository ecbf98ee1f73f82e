package app.userfields

import android.util.Log

object UserFieldFormatter {
    /** The trimmed value, or null when it is missing or blank. */
    fun format(label: String, value: String?): String? =
        value?.trim()?.takeIf { it.isNotEmpty() }.also { if (it == null) Log.w("UserFieldFormatter", "$label is missing") }
}
