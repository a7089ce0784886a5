/*
 * Holds one event entry as public fields: an event place and a separate notification place, each
 * with address, coordinates and radius, plus dates, times, price, state and attached documents.
 * Dates stay as strings, and the two getters parse them on each call through CSUtil.stringToDate.
 * The constructor gives every field except punteggio and valutazione a usable default, so a new
 * instance can be shown or edited at once.
 */
package com.dalmenex.hereapp.models;

import com.dalmenex.hereapp.utils.CSUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Pointag {
    public long pointagId;
    public String dataEvento;
    public String dataNotifica;
    public String oraInizio;
    public String oraFine;
    public String eveIndirizzo;
    public double eveLat;
    public String eveLocalita;
    public double eveLon;
    public String eveNazione;
    public String notIndirizzo;
    public double notLat;
    public String notLocalita;
    public double notLon;
    public String notNazione;
    public String eveNome;
    public String eveDettagli;
    public int idCategoria;
    public long idUser;
    public double price;
    public double eveRadius;
    public double notRadius;
    public String dataCreazione;
    public int punteggio;
    /**
     * Boxed, so it stays null until assigned, and unboxing it before then throws.
     */
    public Double valutazione;
    public int stato;
    public String lastEdit;
    public ArrayList<PointagDoc> documenti;
    public double distanza;
    public PointagDoc fileImmagine;
    public boolean paid;
    public String hashtag;

    public Date getDataEvento () {
        return CSUtil.stringToDate(dataEvento);
    }
    public Date getDataNotifica () {
        return CSUtil.stringToDate(dataNotifica);
    }

    public Pointag() {
        Calendar cal=Calendar.getInstance();
        pointagId=0L;
        dataEvento= CSUtil.dateToString(cal.getTime());
        // Adding to DAY_OF_YEAR rolls back into the previous year when needed, so an event dated
        // day 3 of a year gets a notification date in late December before it.
        cal.add(Calendar.DAY_OF_YEAR, -7);
        dataNotifica=CSUtil.dateToString(cal.getTime());
        oraInizio="00:00";
        oraFine="23:59";
        eveIndirizzo="";
        eveLat=0.0;
        eveLocalita="";
        eveLon=0.0;
        eveNazione="";
        notIndirizzo="";
        notLat=0.0;
        notLocalita="";
        notLon=0.0;
        notNazione="";
        eveNome="";
        eveDettagli="";
        idCategoria=0;
        idUser=0L;
        price=0.0;
        // Both radii default to 100.0; the map activity compares eveRadius with a distance in
        // metres.
        eveRadius=100.0;
        notRadius=100.0;
        dataCreazione="1900-01-01";
        stato=0;
        lastEdit="1900-01-01";
        documenti=new ArrayList<>();
        distanza=0.0;
        // documenti and fileImmagine start non-null, so new instances can be read without null
        // checks.
        fileImmagine=new PointagDoc();
        fileImmagine.Id=0;
        paid=false;
        hashtag="";
    }

}
