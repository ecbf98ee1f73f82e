/*
 * Declares an empty model type with no fields or behavior.
 */
package com.dortanex.mobile.apps.maps.datamodel

class MapDataModel
