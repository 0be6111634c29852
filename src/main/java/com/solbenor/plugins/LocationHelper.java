/*
 * Obtains one latitude/longitude fix for a single pending callback. requestLocation stores the
 * callback and calls dispatchLocation, which answers at once from the static lastLocation when one
 * is cached. Otherwise it starts updates on the network provider, or on GPS when network is not
 * enabled. Fixes from the system listener, or a last known location, come back through
 * dispatchLocation, which hands them to the callback, clears it and calls stop. Because
 * lastLocation outlives each instance, later requests are answered from it without asking the
 * system again.
 */
package com.solbenor.plugins;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.solbenor.plugins.ui.GameActivity;

import java.util.ArrayList;
import java.util.List;

public class LocationHelper {
    /**
     * The volatile field lets the double-checked locking in getInstance publish a fully built
     * object, and removeUpdates sets it back to null.
     */
    public static volatile LocationHelper instance = null;
    public static ArrayList<LocationCallback> callbacks;

    public Context context;
    public LocationManager locationManager;
    /**
     * Static, so the cached fix survives stop and the singleton reset, and nothing here clears it.
     */
    public static Location lastLocation;
    /**
     * Only one caller is served at a time: a second requestLocation overwrites the first callback,
     * and the field is nulled after each answer.
     */
    public LocationCallback callback;

    public interface LocationCallback {
        void onLocationResult(double latitude, double longitude);
    }

    public LocationHelper(Context context) {
        this.context = context;
    }

    /**
     * The context from the first creation is kept, and later arguments are ignored until
     * removeUpdates resets instance.
     */
    public static LocationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    callbacks = new ArrayList<>();
                    instance = new LocationHelper(context);
                }
            }
        }
        return instance;
    }

    public static boolean isLocationEnabled() {
        LocationManager lManager = (LocationManager)
                GameActivity.activity().getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = lManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        boolean network_enabled = lManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gps_enabled || network_enabled;
    }

    /**
     * Besides unregistering, removeUpdates nulls instance when a manager was set, so the next
     * getInstance builds a fresh helper and list.
     */
    public void stop() {
        removeUpdates();
        callbacks.clear();
    }

    public void requestLocation(LocationCallback callback) {
        this.callback = callback;
        dispatchLocation();
    }

    public final void requestNetworkLocation() {
        // Without fine or coarse permission nothing is registered and the stored callback stays
        // pending.
        if (ActivityCompat.checkSelfPermission(this.context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this.context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 1000, 500, locationListener);
        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // With none known yet, the listener answers once an update arrives.
        if (lastLocation != null) {
            dispatchLocation();
        }
    }

    /**
     * 开始位置监听
     */
    public final void startLocationUpdates() {

        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this.context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this.context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String locationProvider = null;
        // getProviders(true) lists only enabled providers, and network wins over GPS when both are
        // on.
        List<String> providers = locationManager.getProviders(true);

        if (providers.contains(LocationManager.NETWORK_PROVIDER)) { //基站定位
            System.out.println("=====NETWORK_PROVIDER=====");
            Log.e("Unity", "=====NETWORK_PROVIDER=====");
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) { //GPS定位
            System.out.println("=====GPS_PROVIDER=====");
            Log.e("Unity", "=====GPS_PROVIDER=====");
            locationProvider = LocationManager.GPS_PROVIDER;
        } else {
            System.out.println("=====NO_PROVIDER=====");
            // With no enabled provider the pending callback is answered with 0, 0 and the helper
            // stopped.
            if (this.callback != null) {
                this.callback.onLocationResult(0, 0);
                this.callback = null;
                this.stop();
            }
            return;
        }
        // Registered before the answer below, whose stop removes it again.
        //三个参数的含义: 定位类型, 刷新的最短时间(单位毫秒), 刷新的最短距离(单位：米), 定位监听
        locationManager.requestLocationUpdates(locationProvider, 10 * 1000, 500, locationListener);
        lastLocation = locationManager.getLastKnownLocation(locationProvider);

        // A cached fix answers immediately. Otherwise requestNetworkLocation also registers on the
        // network provider, so when GPS was chosen both providers may feed the listener.
        if (lastLocation != null) {
            System.out.println("==显示当前设备的位置信息==");
            dispatchLocation();
        } else {
            System.out.println("==Google服务被墙的解决办法==");
            this.requestNetworkLocation();
        }
    }

    /**
     * 移除定位监听
     */
    public final void removeUpdates() {
        // The field is set only by startLocationUpdates, so a helper that answered from the cache
        // without starting updates stays the singleton.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            instance = null;
        }
    }

    /**
     * 位置监听
     */
    public LocationListener locationListener = new LocationListener() {
        /*** 位置发生改变 */
        @Override
        public void onLocationChanged(Location location) {
            System.out.println("==onLocationChanged==");
            Log.e("Unity", "onLocationChanged");
            // The static cache is updated before dispatching, and with no pending callback
            // dispatchLocation then does nothing more.
            lastLocation = location;
            dispatchLocation();
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
        @Override
        public void onProviderEnabled(String provider) {
            Log.e("Unity", "onProviderEnabled");
        }
        @Override
        public void onProviderDisabled(String provider) {
            Log.e("Unity", "onProviderDisabled");
        }
    };

    /*** 将位置分发给回调, 没有位置时开始定位*/
    public final void dispatchLocation() {
        // Calling startLocationUpdates can re-enter here, but only with a non-null lastLocation,
        // so the recursion stops after one level.
        if (lastLocation == null) {
            this.startLocationUpdates();
        } else {
            double lat = lastLocation.getLatitude();
            double lon = lastLocation.getLongitude();
            // After answering, stop unregisters the listener, so each request gets at most one
            // answer.
            if (this.callback != null) {
                this.callback.onLocationResult(lat, lon);
                this.callback = null;
                this.stop();
            }
        }

    }
}
