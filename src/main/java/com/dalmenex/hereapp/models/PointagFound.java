/*
 * Holds an event summary: id, date string, place and coordinates, category, score, distance,
 * rating, image link, description and documents; getDataEvento parses the date string through
 * CSUtil on each call.
 */
package com.dalmenex.hereapp.models;

import com.dalmenex.hereapp.utils.CSUtil;

import java.util.ArrayList;
import java.util.Date;

public class PointagFound {
    public long pointagId;
    public String dataEvento;
    public String eveIndirizzo;
    public double eveLat;
    public String eveLocalita;
    public double eveLon;
    public String eveNazione;
    public String eveNome;
    public int idCategoria;
    public double evePunteggio;
    public double eveDistanza;
    public int eveValutazione;
    public String eveImageLink;
    public String eveDescrizione;
    public ArrayList<PointagDoc> docs;

    public Date getDataEvento () {
        return CSUtil.stringToDate(dataEvento);
    }

    /**
     * evePunteggio, eveDistanza and eveValutazione keep their zero defaults, and dataEvento starts
     * as an empty string.
     */
    public PointagFound() {
        pointagId=0L;
        dataEvento="";
        eveIndirizzo="";
        eveLat=0.0;
        eveLocalita="";
        eveLon=0.0;
        eveNazione="";
        eveNome="";
        idCategoria=0;
        eveImageLink="";
        eveDescrizione="";
        docs=new ArrayList<>();
    }
}
