/*
 * Reads the device's last known position once, when the object is constructed, trying GPS first
 * and then the network provider. No location updates are requested, so the value can be old or
 * absent.
 */
package com.galbeto.whatsup.facechat.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.galbeto.sample.core.utils.SharedPrefsHelper;

/**
 * The device's last known location. When there is one, it is stored as text under "lat" and
 * "lng" in SharedPrefsHelper, where the lists read the member's own position for distances.
 */
public class GpsInfo {
    private final Context context;
    /**
     * Stays null when both providers are off, neither has a fix, or location permission is
     * missing.
     */
    private Location location;

    public GpsInfo(Context context) {
        this.context = context;
        getLocation();
    }

    private void getLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            // The network provider is used only when GPS is off or has no last fix.
            if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            Log.e("mk_", "location permission missing", e);
        }
        if (location != null) {
            // Saved as strings, so readers must parse "lat" and "lng"; with no fix, values from an
            // earlier run remain.
            SharedPrefsHelper.getInstance().save("lat", String.valueOf(location.getLatitude()));
            SharedPrefsHelper.getInstance().save("lng", String.valueOf(location.getLongitude()));
        }
    }

    public boolean isGetLocation() {
        return location != null;
    }

    /**
     * Call only after isGetLocation returns true; otherwise location is null and this throws
     * NullPointerException.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    /**
     * Offers the location settings when no location is known.
     */
    public void showSettingsAlert() {
        // Opens the system location settings; a new fix is read only by constructing a new
        // GpsInfo.
        new AlertDialog.Builder(context)
                .setTitle("GPS settings")
                .setMessage("Location is off. Do you want to turn it on in the settings?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }
}
