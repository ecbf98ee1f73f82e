/*
 * Holds a site asset's URL and timestamp text, both nullable.
 */
package com.dortanex.mobile.apps.domain.datamodel

data class SiteAsset(val url: String?, val timeStamp: String?)
