/*
 * Declares the check-in form operations a screen invokes and the state and save-event streams it
 * observes.
 */
package app.roomkey

import androidx.lifecycle.MutableLiveData
import formstate.CheckInState
import util.SingleLiveEvent

interface CheckInActions {
    fun updateFieldEditability()
    fun resetState()
    fun getState(): MutableLiveData<CheckInState>
    fun getSaveEvent(): SingleLiveEvent<Void>
    fun trackScreen(className: String)
    fun save()
}
