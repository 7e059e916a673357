// Stand-in for the AMap search SDK (can't be had here): the answer to a geocoding request (the app
// makes none).
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
