/*
 * Groups the name, description and category icon views of one list row.
 */
package com.dalmenex.hereapp.perdemo;

import android.widget.ImageView;
import android.widget.TextView;

public class HolderPointagFound {

    public TextView textNome;
    public TextView textDescri;
    public ImageView image;
}
