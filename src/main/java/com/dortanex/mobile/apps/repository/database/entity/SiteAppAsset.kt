/*
 * A named site asset read from mock JSON, with optional URL and timestamp.
 */
package com.dortanex.mobile.apps.repository.database.entity

data class SiteAppAsset(val name: String, val url: String?, val timeStamp: Long?)
