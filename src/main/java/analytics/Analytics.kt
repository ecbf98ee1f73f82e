/*
 * Defines the app's analytics vocabulary and a service that turns each tracked action, screen
 * event, analytics event or screen view into one info-level log line. Each line is prefixed with
 * its kind and built from the value's toString.
 */
package analytics

import android.util.Log

enum class AnalyticsAction { CHECK_IN_SAVED }

enum class AnalyticsEvent { SHARE_KEY }

object AnalyticsTags {
    const val KEY_TUTORIAL = "KEY_TUTORIAL"
    const val SHARE_KEY_ERROR = "SHARE_KEY_ERROR"
}

data class ScreenViewEvent(val screenName: String, val screenClass: String)

data class ScreenEvents(val name: String, val screenName: String, val parameters: Map<String, String>) {
    companion object {
        /**
         * Builds an event whose parameter map holds exactly one entry, parameterName to
         * parameterValue.
         */
        fun create(name: String, parameterName: String, screenName: String, parameterValue: String) =
            ScreenEvents(name, screenName, mapOf(parameterName to parameterValue))
    }
}

/** Analytics of the app: every event goes to the log under the tag "Analytics". */
class AnalyticsService {
    fun trackAction(action: AnalyticsAction) = log("action $action")
    fun trackEvent(event: ScreenEvents) = log("event $event")
    fun logEvent(event: AnalyticsEvent) = log("event $event")
    fun logScreenView(event: ScreenViewEvent) = log("screen view $event")

    private fun log(message: String) {
        Log.i("Analytics", message)
    }
}
