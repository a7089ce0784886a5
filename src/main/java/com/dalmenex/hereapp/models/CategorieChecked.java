/*
 * A Category that adds a selection flag, false on creation.
 */
package com.dalmenex.hereapp.models;

public class CategorieChecked extends Category {

    public boolean isSelected;

    public CategorieChecked() {
        super();
        isSelected=false;
    }
}
