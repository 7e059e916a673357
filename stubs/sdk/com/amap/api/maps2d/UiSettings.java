// Stand-in for the AMap 2D map SDK (can't be had here): the map's control settings.
package com.amap.api.maps2d;

public class UiSettings {

    private boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        this.myLocationButtonEnabled = enabled;
    }
}
