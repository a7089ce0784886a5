package com.dalmenex.hereapp.pointag;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds a row's name text and image only.
 */
public class HolderRowElenco {                      //holder righe elenco
    public TextView textNome;                       //text nome pt
    public ImageView image;                         //image pt
}
