package com.dalmenex.hereapp.apimodels;

import com.dalmenex.hereapp.models.Pointag;

import java.util.ArrayList;

public class PointagListResult extends ApiResult {
	
	//rappresenta il risultato di una chiamata a photfilter

	public ArrayList<Pointag> elenco = new ArrayList<Pointag>();
	 
}
