// Stand-in for the Baidu map SDK's BaiduMap, not the real SDK: no map is drawn. It keeps the
// map status (centre and zoom), tells its OnMapStatusChangeListener when a status is set, and
// shows an info window as a view in the middle of its MapView.
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BaiduMap {

    public interface OnMapStatusChangeListener {

        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private final MapView mMapView;
    private MapStatus mMapStatus;
    private OnMapStatusChangeListener mListener;
    private boolean mMyLocationEnabled;
    private View mInfoWindowView;

    BaiduMap(MapView mapView) {
        mMapView = mapView;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mListener = listener;
    }

    /** Takes the new status at once; the listener sees the change start, happen and finish. */
    public void setMapStatus(MapStatusUpdate update) {
        mMapStatus = update.status;
        if (mListener != null) {
            mListener.onMapStatusChangeStart(mMapStatus);
            mListener.onMapStatusChange(mMapStatus);
            mListener.onMapStatusChangeFinish(mMapStatus);
        }
    }

    public void showInfoWindow(InfoWindow infoWindow) {
        clear();
        mInfoWindowView = infoWindow.view;
        mInfoWindowView.setTranslationY(infoWindow.yOffset);
        mMapView.addView(mInfoWindowView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Removes the info window, the only overlay this stand-in draws. */
    public void clear() {
        if (mInfoWindowView != null) {
            mMapView.removeView(mInfoWindowView);
            mInfoWindowView = null;
        }
    }
}
