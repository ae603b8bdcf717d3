// Stand-in for the Baidu map SDK's MapStatusUpdate, not the real SDK: the status to set.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {

    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
