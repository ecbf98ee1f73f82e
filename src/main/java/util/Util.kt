/*
 * Two Android helpers: a LiveData that delivers each set value only once, and a wrapper over two
 * private SharedPreferences files, one holding the signed-in guest's ids and one holding saved
 * form values.
 */
package util

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/** A LiveData that hands each value to its observer once. */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    /**
     * Set by setValue and cleared by the first observer wrapper that delivers; all observers share
     * this one flag, so with two observers only one receives each value.
     */
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner) { if (pending.compareAndSet(true, false)) observer.onChanged(it) }
    }

    override fun setValue(value: T?) {
        pending.set(true)
        super.setValue(value)
    }
}

/** The signed-in guest's ids (stored by sign-in) and the check-in form's saved values. */
class SharedPrefsManager(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val autofill = context.getSharedPreferences(AUTOFILL, Context.MODE_PRIVATE)

    fun readUserId(): String? = prefs.getString(USER_ID, null)
    fun readEmail(): String? = prefs.getString(EMAIL, null)
    fun readGuestId(): String? = prefs.getString(GUEST_ID, null)
    fun getReservationId(): String? = prefs.getString(RESERVATION_ID, null)

    /**
     * Every stored entry is turned into text with toString, so a non-string value still reads back
     * as text.
     */
    fun readAutofill(): Map<String, String> = autofill.all.mapValues { it.value.toString() }

    fun saveAutofill(values: Map<String, String?>) {
        autofill.edit().apply {
            // A null value deletes that key instead of storing it; apply writes the edit
            // asynchronously.
            values.forEach { (name, value) -> if (value == null) remove(name) else putString(name, value) }
        }.apply()
    }

    companion object {
        const val PREFS = "dortanex"
        const val AUTOFILL = "dortanex_autofill"
        const val USER_ID = "user_id"
        const val EMAIL = "email"
        const val GUEST_ID = "guest_id"
        const val RESERVATION_ID = "reservation_id"
    }
}
