/*
 * Holds pricing parameters as public fields: a validity range, a country, base cost, commissions,
 * iva, free thresholds and per-unit surcharge prices.
 */
package com.dalmenex.hereapp.models;

public class PriceList {
    public String dateFrom;
    public String dateTo;
    public String country;
    public double costoBase;
    public double commissioni;
    public double iva;
    public int durataGratis;
    public int areaEveGratis;
    public int areaNotGratis;
    public int giorniNotGratis;
    public int dimensioneGratis;
    public double przMinutoEve;
    public double przLocDiversa;
    public double przRaggioEvento100mt;
    public double przRaggioNotifica100mt;
    public double przFilesMByte;
    public double przGiornoNot;

    /**
     * Defaults: base 0.39, commissions 0.38, iva 22.0, free limits 60, 200, 200, 7 and 5, every
     * surcharge 0.0, and a range whose start equals its end.
     */
    public PriceList() {
        dateFrom = "2000-01-01";
        dateTo= "2000-01-01";
        country= "zzzzz";
        costoBase=0.39;
        commissioni=0.38;
        iva=22.0;
        durataGratis=60;
        areaEveGratis=200;
        areaNotGratis=200;
        giorniNotGratis=7;
        dimensioneGratis=5;
        przMinutoEve=0.0;
        przLocDiversa=0.0;
        przRaggioEvento100mt=0.0;
        przRaggioNotifica100mt=0.0;
        przFilesMByte=0.0;
        przGiornoNot=0.0;

    }
}
