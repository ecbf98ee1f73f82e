// Stand-in types of the LEGIC mobile SDK (not available here).
package com.legic.mobile.sdk.api.types

enum class NeonFileState { DEPLOYED, NOT_DEPLOYED }

class NeonFile(val fileId: ByteArray, val state: NeonFileState)

class LoggingApi {
    class LogEntry
}

class ResultType

class LoginStatus
