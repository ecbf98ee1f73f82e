/*
 * Check-in form state; the activity reads its fields and showEditWarning.
 */
package formstate

import form.FormField

data class CheckInState(
    val autofillValues: Map<String, String>,
    val fields: List<FormField>,
    val saveData: Boolean,
    val showEditWarning: Boolean
)
