package com.dalmenex.hereapp.apimodels;

import com.dalmenex.hereapp.models.PriceList;

public class PriceListResult extends ApiResult {


    /**
     * Pre-built, so priceList is not null on a default or failed result.
     */
    public PriceList priceList = new PriceList();
    public boolean isFirst = false; //se isfirst è true e result è true , significa
    //che è il primo giro di prezzi e può usare 1 piazzamento anche se i suoi ne sono 0
}
