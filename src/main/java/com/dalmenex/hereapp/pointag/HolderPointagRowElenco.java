package com.dalmenex.hereapp.pointag;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one row's name, score and description texts, its two images and the row item's id; it has
 * no logic of its own.
 */
public class HolderPointagRowElenco {
    public TextView textNome;                   //text nome utente
    public TextView textPunteggio;              //text punteggio utente
    public TextView textDescri;                 //text descrizione evento
    public ImageView image;                     //image utenti profile
    public ImageView imageShare;                //image share
    public long id;                             //id item
}
