// Stand-in for Firebase Remote Config (not available here): its values come from remote_config.properties in stubs/.
package com.google.firebase.remoteconfig

import com.google.firebase.Firebase
import java.util.Properties

class FirebaseRemoteConfig internal constructor() {
    private val values = Properties().apply {
        FirebaseRemoteConfig::class.java.getResourceAsStream("/remote_config.properties")?.use { load(it.reader()) }
    }

    fun getString(key: String): String = values.getProperty(key, "")
}

private val instance = FirebaseRemoteConfig()

val Firebase.remoteConfig: FirebaseRemoteConfig get() = instance
