/*
 * Groups one account's required reference with nullable push, device, user, URL, version and brand
 * strings into one immutable value.
 */
package com.dortanex.sdk.domain

/**
 * Being a data class, equality and copy() use all fields; callers that omit isFirstAccount get
 * true.
 */
internal data class AccountData(
        val accountReference: String,
        val pushReference: String?,
        val deviceReference: String?,
        val userName: String?,
        val encryptedPassword: String?,
        val accountId: String?,
        val apiRootUrl: String?,
        val wcRootUrl: String?,
        val zdkVersion: String?,
        val appVersion: String?,
        val brandName: String?,
        val isFirstAccount: Boolean = true
)
