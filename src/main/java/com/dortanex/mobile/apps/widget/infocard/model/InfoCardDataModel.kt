/*
 * Describes one info card: tag, site asset, integer placeholder, title, description, button label
 * and an asset flag.
 */
package com.dortanex.mobile.apps.widget.infocard.model

import com.dortanex.mobile.apps.domain.datamodel.SiteAsset

data class InfoCardDataModel(
    val tag: String,
    val siteAsset: SiteAsset,
    val placeHolder: Int,
    val title: String,
    val description: String,
    val primaryBtn: String,
    val isAsset: Boolean = false
)
