// Stand-in for the Baidu map SDK's GeoCodeResult, not the real SDK (forward geocoding is never
// asked for; the type is only named by OnGetGeoCoderResultListener).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
