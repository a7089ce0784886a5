/*
 * Keeps a private list of categories that starts empty.
 */
package com.dalmenex.hereapp.models;

import java.util.ArrayList;

public class CategoriePreferite {
    private ArrayList<Category> preferite;

    public CategoriePreferite () {
        preferite = new ArrayList<>();
    }
}
