// Stand-in for the Baidu location SDK's BDLocation, not the real SDK: an Android fix and, when
// asked for, the address android.location.Geocoder found for it. The coordinates are Android's
// own (WGS84); the stand-in converts nothing.
package com.baidu.location;

public class BDLocation {

    double latitude;
    double longitude;
    String coorType = "wgs84";
    String addrStr;
    String country;
    /** "0" for China, "-1" for any other country, as text; null without an address. */
    String countryCode;
    String province;
    String city;
    String district;
    String street;
    String streetNumber;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCoorType() {
        return coorType;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    /** Baidu's own city code; Android's geocoder has none, so it is null. */
    public String getCityCode() {
        return null;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    /** The administrative division code; Android's geocoder has none, so it is null. */
    public String getAdCode() {
        return null;
    }
}
