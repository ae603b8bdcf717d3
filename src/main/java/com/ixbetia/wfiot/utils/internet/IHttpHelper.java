/*
 * Contract that HttpHelper delegates to: posting string data to a url, with or without a retry
 * count.
 */
package com.ixbetia.wfiot.utils.internet;

public interface IHttpHelper {
    String post(String url, String data, int maxretryTimes);

    String post(String url, String data);

    int maxRetryTimes();


}
