// A stand-in for the Onity locks (Bluetooth) and the Onity cloud, not the real thing: it keeps which locks
// an authorization code grants (with its pin) and which locks are in range, read from onity-cloud.json.
package onity

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.util.UUID

class OnityCloudLock(val zuid: String, val deviceName: String, val keyZuid: String, val accessStartDate: String, val accessEndDate: String)

object OnityCloud {
    const val OK = 0
    const val UNAUTHORIZED = 401
    const val DENIED = 403
    const val NOT_IN_RANGE = 404

    private class Grant(val code: String, val pin: String, val locks: List<OnityCloudLock>)
    private class Data(val authorizations: List<Grant>, val inRange: List<String>)

    private val data = Gson().fromJson(javaClass.getResource("/onity-cloud.json")!!.readText(), Data::class.java)
    private val sessions = HashMap<String, Grant>()
    private val main = Handler(Looper.getMainLooper())

    fun reset() = sessions.clear()

    // Gives a session token when the code exists and the pin is its pin.
    fun authorize(code: String?, pin: String?, callback: (token: String?, error: Int) -> Unit) {
        val grant = data.authorizations.find { it.code == code && it.pin == pin }
        val token = grant?.let { UUID.randomUUID().toString().also { t -> sessions[t] = it } }
        main.post { callback(token, if (token == null) UNAUTHORIZED else OK) }
    }

    fun sync(token: String?, callback: (error: Int) -> Unit) {
        val error = if (sessions.containsKey(token)) OK else UNAUTHORIZED
        main.post { callback(error) }
    }

    fun locks(token: String?, pin: String?, callback: (List<OnityCloudLock>, error: Int) -> Unit) {
        val grant = sessions[token]
        val error = if (grant == null) UNAUTHORIZED else if (grant.pin != pin) DENIED else OK
        main.post { callback(if (error == OK) grant!!.locks else emptyList(), error) }
    }

    // One scan pass: the granted locks in range.
    fun scan(token: String?, pin: String?, callback: (List<OnityCloudLock>, error: Int) -> Unit) =
        locks(token, pin) { locks, error -> callback(locks.filter { it.zuid in data.inRange }, error) }

    fun open(token: String?, lockZuid: String, pin: String?, keyZuid: String, callback: (error: Int) -> Unit) {
        val grant = sessions[token]
        val lock = grant?.locks?.find { it.zuid == lockZuid }
        val error = when {
            grant == null -> UNAUTHORIZED
            lock == null || grant.pin != pin || lock.keyZuid != keyZuid -> DENIED
            lockZuid !in data.inRange -> NOT_IN_RANGE
            else -> OK
        }
        main.post { callback(error) }
    }

    fun revoke(token: String?, callback: (error: Int) -> Unit) {
        val error = if (sessions.remove(token) != null) OK else UNAUTHORIZED
        main.post { callback(error) }
    }
}
