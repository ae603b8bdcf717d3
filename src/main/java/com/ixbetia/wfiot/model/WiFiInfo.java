package com.ixbetia.wfiot.model;

/**
 * One access point of a Wi-Fi scan, as the page receives it: {ssid, bssid, frequency, level}.
 * frequency is in MHz and level in dBm.
 */
public class WiFiInfo {
    private final String ssid;
    private final String bssid;
    private final int frequency;
    private final int level;

    public WiFiInfo(String ssid, String bssid, int frequency, int level) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.frequency = frequency;
        this.level = level;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getLevel() {
        return level;
    }
}
