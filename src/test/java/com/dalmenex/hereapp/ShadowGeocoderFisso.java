/*
 * Robolectric shadow for Geocoder. It stays inactive until a test lists it as a shadow; after
 * that, reverse and forward lookups both return the one shared static list, whatever arguments
 * they get.
 */
package com.dalmenex.hereapp;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Test shadow: every Geocoder the app makes answers the addresses a test put in {@link #indirizzi}.
 */
@Implements(Geocoder.class)
public class ShadowGeocoderFisso {
    /**
     * Static, so one list is shared by all Geocoders and tests. It starts empty, so lookups give
     * an empty list until risponde runs, and it is not reset here between tests.
     */
    public static List<Address> indirizzi = new ArrayList<>();

    /** From now on every Geocoder answers this one address. */
    public static void risponde(String via, String citta, double lat, double lon) {
        Address a = new Address(Locale.ITALY);
        a.setAddressLine(0, via);
        a.setLocality(citta);
        a.setCountryName("Italia");
        a.setLatitude(lat);
        a.setLongitude(lon);
        // Each call swaps in a new one-element list instead of adding to the old one, so a caller
        // still holding the earlier list keeps the earlier address.
        indirizzi = new ArrayList<>(Collections.singletonList(a));
    }

    /**
     * Always reports a geocoder, so app code that checks isPresent goes on to the lookups.
     */
    @Implementation protected static boolean isPresent() { return true; }
    /**
     * Coordinates and max are ignored; the whole list is returned even when it is longer than max.
     */
    @Implementation protected List<Address> getFromLocation(double lat, double lon, int max) { return indirizzi; }
    @Implementation protected List<Address> getFromLocationName(String nome, int max) { return indirizzi; }
}
