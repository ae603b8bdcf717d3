package com.ixbetia.libmap.bean

import java.io.Serializable

/**
 * A position and its address, as the location client or the map screen found it. It goes back to
 * the page as JSON (fastjson, through the getters) and to MapManager as a Serializable intent
 * extra. When no position could be had, only errorMsg is set.
 */
class WFGpsLocation : Serializable {
    var address: String? = null
    var country: String? = null
    var countryCode: String? = null
    var province: String? = null
    var city: String? = null
    var cityCode: String? = null
    var district: String? = null
    var street: String? = null
    var streetNumber: String? = null
    var adCode: String? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    /** The coordinate system of latitude and longitude, e.g. "bd09ll" or "wgs84". */
    var coorType: String? = null
    var errorMsg: String? = null
}
