/*
 * Pairs a label with an int radius; with no constructor they start null and 0.
 */
package com.dalmenex.hereapp.models;

public class RadiusSpinnerItem {
    public String descri;
    public int radius;
}
