package com.dalmenex.hereapp;

import android.app.Application;
import android.location.Location;

/**
 * The application; keeps the last position the background service received.
 */
public class MyApp extends Application {

    private Location lastLocation;

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location pLocation) {
        lastLocation = pLocation;
    }
}
