package com.dalmenex.hereapp.pointag;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmenex.hereapp.models.CategorieChecked;

/**
 * Holds one category row's record together with its name text, checkbox and image.
 */
public class HolderRowCategCheck {              //holder righe categorie
    public CategorieChecked cat;                //cat record
    public TextView textNome;                   //text nome categorie
    public CheckBox checkbox;                   //checkbox
    public ImageView image;                     //image categorie
}
