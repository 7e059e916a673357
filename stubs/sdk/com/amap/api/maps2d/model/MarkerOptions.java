// Stand-in for the AMap 2D map SDK (can't be had here): options of a map marker (the app sets none).
package com.amap.api.maps2d.model;

public class MarkerOptions {
}
