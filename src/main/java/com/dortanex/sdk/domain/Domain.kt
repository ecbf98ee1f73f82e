/*
 * Key.Store holds a keystore's state and registration details, and Key.Data wraps a key id.
 */
package com.dortanex.sdk.domain

class Device {
    class Data
}

class Key {
    data class Store(val id: Long, val state: String, val pin: String?, val registrationCode: String?, val registrationUrl: String?)
    data class Data(val id: String)
}
