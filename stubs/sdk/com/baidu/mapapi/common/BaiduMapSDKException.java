// Stand-in for the Baidu map SDK's BaiduMapSDKException, not the real SDK.
package com.baidu.mapapi.common;

public class BaiduMapSDKException extends RuntimeException {
}
