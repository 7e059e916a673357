// Stand-in for the AMap location SDK (no positioning here): startLocation() gives one fix, on the
// main thread, read from the stand-in's settings (preferences file "sdk_stand_in": location_lat,
// location_lng as decimal strings, and location_country, location_province, location_city,
// location_city_code); without location_lat/location_lng it reports a failure (error code 12).
package com.amap.api.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Gives one fix per startLocation, read from the sdk_stand_in preferences, where the real client
 * locates the device; the stored option is never read, so interval and onceLocation change
 * nothing.
 */
public class AMapLocationClient {

    public static final int ERROR_NO_FIX = 12;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option;
    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onLocationChanged(readFix());
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        handler.removeCallbacks(deliver);
        handler.post(deliver);
    }

    public void stopLocation() {
        handler.removeCallbacks(deliver);
    }

    public void onDestroy() {
        handler.removeCallbacks(deliver);
        listener = null;
    }

    private AMapLocation readFix() {
        SharedPreferences settings = context.getSharedPreferences("sdk_stand_in", Context.MODE_PRIVATE);
        AMapLocation location = new AMapLocation("lbs");
        String lat = settings.getString("location_lat", null);
        String lng = settings.getString("location_lng", null);
        if (lat == null || lng == null) {
            location.setErrorCode(ERROR_NO_FIX);
            return location;
        }
        location.setLatitude(Double.parseDouble(lat));
        location.setLongitude(Double.parseDouble(lng));
        location.setTime(System.currentTimeMillis());
        location.setCountry(settings.getString("location_country", null));
        location.setProvince(settings.getString("location_province", null));
        location.setCity(settings.getString("location_city", null));
        location.setCityCode(settings.getString("location_city_code", location.getCity()));
        return location;
    }
}
