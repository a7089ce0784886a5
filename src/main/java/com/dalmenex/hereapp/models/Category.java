/*
 * Category data as public fields: numeric id, description and country.
 */
package com.dalmenex.hereapp.models;

public class Category {
    public int idcat;
    public String descri;
    public String country;
}
