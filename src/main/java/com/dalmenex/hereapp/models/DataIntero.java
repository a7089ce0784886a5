/*
 * Three plain int fields giorno, mese and anno, unchecked and zero unless set.
 */
package com.dalmenex.hereapp.models;

public class DataIntero {
    public int giorno;
    public int mese;
    public int anno;
}
