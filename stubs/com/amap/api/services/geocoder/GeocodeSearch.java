// Stand-in for the AMap search SDK (com.amap.api.services), a geocoding service that can't be had here: a plain
// stand-in whose reverse geocode answers no address.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.services.core.AMapException;

/** Answers each reverse geocode, on the main thread as the SDK does, with a result that holds no address. */
public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        OnGeocodeSearchListener target = listener;
        if (target != null) {
            main.post(() -> target.onRegeocodeSearched(new RegeocodeResult(query), AMapException.CODE_AMAP_SUCCESS));
        }
    }
}
