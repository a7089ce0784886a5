package com.dalmenex.hereapp;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow: every Geocoder the app makes answers the addresses a test put in {@link #indirizzi}.
 */
@Implements(Geocoder.class)
public class ShadowGeocoderFisso {
    public static List<Address> indirizzi = new ArrayList<>();

    @Implementation protected static boolean isPresent() { return true; }
    @Implementation protected List<Address> getFromLocation(double lat, double lon, int max) { return indirizzi; }
    @Implementation protected List<Address> getFromLocationName(String nome, int max) { return indirizzi; }
}
