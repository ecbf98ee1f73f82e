/*
 * An open base card type with one empty nested subtype, Offer.
 */
package com.dortanex.mobile.apps.mystay.datamodel

open class ContentCardDataModel {
    class Offer : ContentCardDataModel()
}
