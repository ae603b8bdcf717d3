// Stand-in for the Baidu map SDK's ReverseGeoCodeResult, not the real SDK: the address found at
// a position, filled by GeoCoder from an android.location.Address.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

    /** The parts of the address. countryCode is 0 for China, -1 for any other country. */
    public static class AddressComponent {
        public String countryName;
        public int countryCode = -1;
        public String province;
        public String city;
        public String district;
        public String street;
        public String streetNumber;
    }

    String address;
    LatLng location;
    AddressComponent addressDetail = new AddressComponent();

    public String getAddress() {
        return address;
    }

    public LatLng getLocation() {
        return location;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    /** Baidu's own city code; Android's geocoder has none, so it is 0. */
    public int getCityCode() {
        return 0;
    }

    /** The administrative division code; Android's geocoder has none, so it is 0. */
    public int getAdcode() {
        return 0;
    }
}
