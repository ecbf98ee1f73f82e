package app.setup

import app.userfields.UserFieldFormatter
import com.dortanex.zdk.ZDK
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun ZdkInitializer.zdkSetup() = coroutineScope {
    val appId = "com.example.hotelapp"
    // formattedUser is null when there is no signed-in user or either formatter returns null, so
    // setup then runs with a null external user id.
    val formattedUser = authUserRepository.getAuthUser()?.let { authUser ->
        val id = UserFieldFormatter.format("Id", authUser.id)
        if (id != null) {
            val email = UserFieldFormatter.format("Email", authUser.email)
            if (email != null) {
                // The formatted id goes into both leading id fields
                authUser.copy(id, id, email)
            } else {
                null
            }
        } else {
            null
        }
    }
    val externalUserId = formattedUser?.id

    // Suspends until SetupCallback, the only holder of the continuation, resumes it.
    suspendCancellableCoroutine<Unit> { continuation ->
        ZDK.setup(
            context,
            appId,
            "https://sdk.us.production.hotelplatform.example",
            externalUserId,
            SetupCallback(this@zdkSetup, continuation)
        )
    }
}
