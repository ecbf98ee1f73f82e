package app.setup

import android.content.Context
import android.util.Log
import com.dortanex.zdk.ZDK
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import util.SharedPrefsManager

/** The signed-in user: user id, guest id and email. */
data class AuthUser(val id: String?, val guestId: String?, val email: String?)

/** Reads the signed-in user that sign-in stored. */
class AuthUserRepository(private val sharedPrefsManager: SharedPrefsManager) {
    fun getAuthUser(): AuthUser? = sharedPrefsManager.readUserId()?.let {
        AuthUser(it, sharedPrefsManager.readGuestId(), sharedPrefsManager.readEmail())
    }
}

/** Sets the SDK up for the signed-in user at app start. */
class ZdkInitializer(val context: Context, val authUserRepository: AuthUserRepository) {
    fun initialize(scope: CoroutineScope) = scope.launch {
        runCatching { zdkSetup() }.onFailure { Log.e("ZdkInitializer", "SDK setup failed", it) }
    }
}

class SetupCallback(val initializer: ZdkInitializer, private val continuation: CancellableContinuation<Unit>) : ZDK.SetupListener {
    override fun onSuccess() = continuation.resume(Unit)
    override fun onFailure(error: Exception) = continuation.resumeWithException(error)
}
