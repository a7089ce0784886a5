package com.dalmenex.hereapp.apimodels;

/**
 * Base of every REST result; result starts false, so an unfilled response reads as failure.
 */
public class ApiResult {


    //rappresenta il risultato per tutte le chiamate Rest API


    public boolean result = false;
    public String message = "";
}
