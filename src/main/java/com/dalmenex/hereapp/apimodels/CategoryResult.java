package com.dalmenex.hereapp.apimodels;

import com.dalmenex.hereapp.models.Category;

import java.util.ArrayList;

public class CategoryResult extends ApiResult {

    //rappresenta il risultato di una chiamata rest alla category list

    public ArrayList<Category> elenco = new ArrayList<Category>();



}
