/*
 * Records a user id, a pointag id and a rating value, all zero initially.
 */
package com.dalmenex.hereapp.models;

public class ValutazionePointag {
    public long idUser;
    public long pointagId;
    public double valore;

    public ValutazionePointag() {
        idUser=0L;
        pointagId=0L;
        valore=0.0;
    }

}
