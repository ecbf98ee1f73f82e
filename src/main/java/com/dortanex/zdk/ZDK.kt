/*
 * Setup parses the URL on the calling thread, then checks it and the app id in a main-looper post,
 * where configuration is set and the listener is called. Until that post runs, configuration reads
 * as before.
 */
package com.dortanex.zdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URL

/** The SDK's entry point: keeps the setup for the SDK and reports it on the main thread. */
object ZDK {
    class Configuration(val context: Context, val appId: String, val apiUrl: String, val externalUserId: String?)

    interface SetupListener {
        fun onSuccess()
        fun onFailure(error: Exception)
    }

    var configuration: Configuration? = null
        private set

    fun setup(context: Context, appId: String, apiUrl: String, externalUserId: String?, listener: SetupListener) {
        // Only an https URL passes: "http" or an unparsable string yields false.
        val secure = runCatching { URL(apiUrl).protocol == "https" }.getOrDefault(false)
        Handler(Looper.getMainLooper()).post {
            // A failure leaves any earlier configuration in place.
            if (appId.isBlank() || !secure) {
                listener.onFailure(IllegalArgumentException("Invalid SDK setup for '$appId' at '$apiUrl'"))
            } else {
                configuration = Configuration(context.applicationContext, appId, apiUrl, externalUserId)
                listener.onSuccess()
            }
        }
    }
}
